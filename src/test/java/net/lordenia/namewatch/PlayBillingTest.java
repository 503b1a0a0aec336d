package net.lordenia.namewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
    private final BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
    private final BillingClient client = mock(BillingClient.class);
    private MockedStatic<BillingClient> play;
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    @After
    public void stop() {
        if (play != null) play.close();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Google Play's purchase record: state 0 is purchased, 4 pending. */
    private static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"productIds\":[\"lordenia_namewatcher\"],\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + state + "\",\"acknowledged\":false}", "signature");
    }

    /** Google Play, connected, through the billing client that the plugin builds. */
    private void mockPlay() {
        play = mockStatic(BillingClient.class);
        play.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(builder.build()).thenReturn(client);
        doAnswer(call -> {
            call.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(result(BillingResponseCode.OK));
            return null;
        }).when(client).startConnection(any());
    }

    /** Google Play's subscription offer, read by the library's own ProductDetails. */
    private void offer() throws Exception {
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ProductDetails product = details.newInstance("{\"productId\":\"lordenia_namewatcher\",\"type\":\"subs\","
                + "\"packageName\":\"net.lordenia.namewatch\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-1\","
                + "\"basePlanId\":\"monthly\",\"pricingPhases\":[{\"formattedPrice\":\"€2.99\",\"billingPeriod\":\"P1M\"}]}]}");
        doAnswer(call -> {
            call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(
                    result(BillingResponseCode.OK), QueryProductDetailsResult.create(List.of(product), List.of()));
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
        for (int state : new int[] {0, 4}) {
            Purchase purchase = purchase(state);
            doAnswer(call -> {
                call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(
                        result(BillingResponseCode.OK), List.of(purchase));
                return null;
            }).when(client).queryPurchasesAsync(any(com.android.billingclient.api.QueryPurchasesParams.class), any());
            JSONObject answer = page.call("PlayBilling", "queryMember", "{}");
            assertEquals(state == 0, answer.getJSONObject("data").getBoolean("member"));
        }
        ArgumentCaptor<AcknowledgePurchaseParams> acknowledged = ArgumentCaptor.forClass(AcknowledgePurchaseParams.class);
        verify(client).acknowledgePurchase(acknowledged.capture(), any());
        assertEquals("token-0", acknowledged.getValue().getPurchaseToken());
    }

    @Test
    public void getProductGivesTheOfferTokenAndPrice() throws Exception {
        mockPlay();
        offer();
        JSONObject data = page.call("PlayBilling", "getProduct", "{}").getJSONObject("data");
        assertEquals("offer-1", data.getString("offerToken"));
        assertEquals("€2.99", data.getString("price"));
    }

    @Test
    public void subscribeSettlesWithThePurchaseUpdate() throws Exception {
        mockPlay();
        offer();
        ArgumentCaptor<PurchasesUpdatedListener> updates = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
        page.send("PlayBilling", "subscribe", "{}");
        verify(client).launchBillingFlow(any(), any());
        verify(builder).setListener(updates.capture());
        assertEquals("A purchase is already open.",
                page.call("PlayBilling", "subscribe", "{}").getJSONObject("error").getString("message"));

        updates.getValue().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        JSONObject cancelled = page.answer();
        assertEquals("1", cancelled.getString("callbackId"));
        assertEquals("cancelled", cancelled.getJSONObject("error").getString("message"));

        page.send("PlayBilling", "subscribe", "{}");
        updates.getValue().onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(0)));
        assertTrue(page.answer().getJSONObject("data").getBoolean("member"));
    }
}
