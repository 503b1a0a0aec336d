/*
 * Tests the PlayBilling plugin through Page, as the web page would call it, with Google Play
 * replaced by Mockito. A static mock of BillingClient.newBuilder hands the plugin a builder that
 * returns itself from every setter and then builds a mock client. mockPlay makes that client
 * connect at once with code 0 and answer product queries with one subscription offer. Each test
 * then scripts purchase queries or purchase updates and checks the answers the bridge sends back.
 * The first test runs without mockPlay and expects the plugin to report code 3.
 */
package net.lordenia.namewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
    /**
     * RETURNS_SELF lets the plugin's chained setter calls reach build(). The mock also records
     * setListener, which the subscribe test uses to capture the update listener.
     */
    private final BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
    private final BillingClient client = mock(BillingClient.class);
    private final Page page = new Page();
    private MockedStatic<BillingClient> play;

    @After
    public void stop() {
        // Null when the test never called mockPlay.
        if (play != null) play.close();
    }

    /**
     * Code 0 is BillingResponseCode.OK, the code that every success path here uses.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Google Play's purchase record: state 0 is purchased, 4 pending. */
    private static Purchase purchase(int state) throws Exception {
        // Each state gets its own token, "token-0" or "token-4", so the acknowledge check can tell
        // which record was acknowledged.
        return new Purchase("{\"productIds\":[\"lordenia_namewatcher\"],\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + state + "\",\"acknowledged\":false}", "signature");
    }

    /** Google Play, connected, offering the subscription, through the client that the plugin builds. */
    private void mockPlay() throws Exception {
        play = mockStatic(BillingClient.class);
        play.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(builder.build()).thenReturn(client);
        doAnswer(call -> {
            // Argument 0 is the plugin's connection listener. Answering it inside startConnection
            // makes the connection finish synchronously.
            call.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(result(0));
            return null;
        }).when(client).startConnection(any());
        // The details object is built from JSON through its declared String constructor, reached
        // with setAccessible.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        // One subscription with one offer, "offer-1", priced "€2.99" per month.
        // getProductGivesTheOfferTokenAndPrice reads these values back.
        ProductDetails product = details.newInstance("{\"productId\":\"lordenia_namewatcher\",\"type\":\"subs\","
                + "\"packageName\":\"net.lordenia.namewatch\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-1\","
                + "\"basePlanId\":\"monthly\",\"pricingPhases\":[{\"formattedPrice\":\"€2.99\",\"billingPeriod\":\"P1M\"}]}]}");
        doAnswer(call -> {
            // Argument 1 is the response listener. It receives the one product in the first list
            // and an empty second list.
            call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(
                    result(0), QueryProductDetailsResult.create(List.of(product), List.of()));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
    }

    @Test
    public void queryMemberIsRejectedWhereGooglePlayIsUnavailable() throws Exception {
        JSONObject answer = page.call("PlayBilling", "queryMember", "{}");
        assertEquals("Google Play billing is unavailable (3).", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void queryMemberCountsAndAcknowledgesOnlyAPurchasedSubscription() throws Exception {
        mockPlay();
        // Runs the purchased state (0) and then the pending state (4), stubbing the purchase query
        // again each time. Only state 0 should report a member.
        for (int state : new int[] {0, 4}) {
            Purchase purchase = purchase(state);
            doAnswer(call -> {
                call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(0), List.of(purchase));
                return null;
            }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
            JSONObject answer = page.call("PlayBilling", "queryMember", "{}");
            assertEquals(state == 0, answer.getJSONObject("data").getBoolean("member"));
        }
        // Mockito's default times(1) requires exactly one acknowledge call carrying "token-0".
        verify(client).acknowledgePurchase(argThat(params -> params.getPurchaseToken().equals("token-0")), any());
    }

    @Test
    public void getProductGivesTheOfferTokenAndPrice() throws Exception {
        mockPlay();
        JSONObject data = page.call("PlayBilling", "getProduct", "{}").getJSONObject("data");
        assertEquals("offer-1", data.getString("offerToken"));
        assertEquals("€2.99", data.getString("price"));
    }

    @Test
    public void subscribeSettlesWithThePurchaseUpdate() throws Exception {
        mockPlay();
        ArgumentCaptor<PurchasesUpdatedListener> updates = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
        // Uses send rather than call because subscribe leaves its callback open until a purchase
        // update arrives, so there is no answer to read yet.
        page.send("PlayBilling", "subscribe", "{}");
        verify(client).launchBillingFlow(any(), any());
        verify(builder).setListener(updates.capture());
        // This second subscribe is callback 2. It is rejected at once while callback 1 is still
        // waiting.
        assertEquals("A purchase is already open.",
                page.call("PlayBilling", "subscribe", "{}").getJSONObject("error").getString("message"));

        // A cancelled update with a null list settles the waiting callback 1 as a rejection with
        // "cancelled".
        updates.getValue().onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("{\"callbackId\":\"1\",\"success\":false,\"error\":{\"message\":\"cancelled\"}}",
                page.answer().toString());

        // This becomes callback 3. A purchased record in the update resolves it with member true.
        page.send("PlayBilling", "subscribe", "{}");
        updates.getValue().onPurchasesUpdated(result(0), List.of(purchase(0)));
        assertTrue(page.answer().getJSONObject("data").getBoolean("member"));
    }
}
