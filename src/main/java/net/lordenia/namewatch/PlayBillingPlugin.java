/*
 * Exposes Play Billing to the web layer as three calls: a membership check, a lookup of the
 * subscription's first offer and price, and a purchase flow. All three share one lazily built
 * BillingClient, and each passes first through connect, which reuses a ready connection or opens
 * one and rejects the call if setup fails. Purchase results arrive through onPurchasesUpdated,
 * which settles the single call held in pendingPurchase, and any purchased but unacknowledged
 * subscription seen on the way is acknowledged.
 */
package net.lordenia.namewatch;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;

/**
 * Google Play Billing bridge: checks membership, looks up the subscription
 * offer and launches the purchase flow. Owned purchases are acknowledged here.
 */
@CapacitorPlugin(name = "PlayBilling")
public class PlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * BackgroundMembership's Play lookup checks the same product id, so both must change together.
     */
    private static final String PRODUCT_ID = "lordenia_namewatcher";

    /**
     * Created on first use with this plugin as the purchase listener, then kept for the plugin's
     * lifetime.
     */
    private BillingClient client;
    /**
     * The subscribe call awaiting onPurchasesUpdated; there is at most one at a time, and it is
     * cleared whenever a purchase update arrives.
     */
    private PluginCall pendingPurchase;

    private BillingClient billingClient() {
        if (client == null) {
            client = BillingClient.newBuilder(getContext())
                    .setListener(this)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        return client;
    }

    private interface Ready { void run(); }
    /**
     * Runs ready at once when the client is connected; otherwise it starts a connection and runs
     * ready after successful setup, or rejects call with the response code.
     */
    private void connect(Ready ready, PluginCall call) {
        BillingClient client = billingClient();
        if (client.isReady()) { ready.run(); return; }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ready.run();
                } else {
                    call.reject("Google Play billing is unavailable (" + result.getResponseCode() + ").");
                }
            }
            // A dropped connection is not reported to calls; the next connect sees isReady false
            // and reconnects.
            @Override public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * The result is ignored; a failed acknowledgement is tried again the next time
     * ownsSubscription sees the purchase still unacknowledged.
     */
    private void acknowledge(Purchase purchase) {
        billingClient().acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(),
                result -> {});
    }

    /**
     * True when any entry for PRODUCT_ID is PURCHASED; pending entries and other products are
     * skipped. Each such purchase is acknowledged as a side effect, so even a plain membership
     * query completes the acknowledgement.
     */
    private boolean ownsSubscription(List<Purchase> purchases) {
        if (purchases == null) return false;
        boolean member = false;
        for (Purchase purchase : purchases) {
            if (!purchase.getProducts().contains(PRODUCT_ID)) continue;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) acknowledge(purchase);
                member = true;
            }
        }
        return member;
    }

    @PluginMethod
    public void queryMember(PluginCall call) {
        connect(() -> {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build();
            billingClient().queryPurchasesAsync(params, (result, purchases) -> {
                JSObject out = new JSObject();
                // A failed query resolves member false instead of rejecting the call.
                out.put("member",
                        result.getResponseCode() == BillingClient.BillingResponseCode.OK && ownsSubscription(purchases));
                call.resolve(out);
            });
        }, call);
    }

    private interface WithProduct { void run(ProductDetails product, String offerToken); }
    /**
     * Looks up the subscription's details and passes on the first product with its first offer
     * token; rejects when the query fails or returns no product or offer.
     */
    private void withProduct(WithProduct ready, PluginCall call) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCT_ID)
                                .setProductType(BillingClient.ProductType.SUBS).build()))
                .build();
        billingClient().queryProductDetailsAsync(params, (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || details.getProductDetailsList().isEmpty()) {
                call.reject("The subscription isn't available yet. Please try again later.");
                return;
            }
            ProductDetails product = details.getProductDetailsList().get(0);
            List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                call.reject("The subscription isn't available yet. Please try again later.");
                return;
            }
            ready.run(product, offers.get(0).getOfferToken());
        });
    }

    @PluginMethod
    public void getProduct(PluginCall call) {
        connect(() -> withProduct((product, offerToken) -> {
            JSObject out = new JSObject();
            out.put("offerToken", offerToken);
            // The price comes from the first pricing phase of that same first offer; with no
            // phases the result carries only offerToken.
            List<ProductDetails.PricingPhase> phases = product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
            if (!phases.isEmpty()) out.put("price", phases.get(0).getFormattedPrice());
            call.resolve(out);
        }, call), call);
    }

    @PluginMethod
    public void subscribe(PluginCall call) {
        // Rejected before connecting while an earlier purchase is still unresolved.
        if (pendingPurchase != null) {
            call.reject("A purchase is already open.");
            return;
        }
        connect(() -> withProduct((product, offerToken) -> {
            // Stored only once the product is found, so lookup failures reject this call without
            // blocking later ones.
            pendingPurchase = call;
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(product)
                                    .setOfferToken(offerToken).build()))
                    .build();
            // Launch the billing flow from the activity on the UI thread.
            getActivity().runOnUiThread(
                    () -> billingClient().launchBillingFlow(getActivity(), params));
        }, call), call);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Also called for purchases not started by subscribe; ownsSubscription still acknowledges
        // those, and nothing is resolved.
        boolean bought = result.getResponseCode() == BillingClient.BillingResponseCode.OK && ownsSubscription(purchases);
        if (bought) {
            PluginCall call = pendingPurchase;
            pendingPurchase = null;
            if (call != null) {
                JSObject out = new JSObject();
                out.put("member", true);
                call.resolve(out);
            }
            return;
        }
        // Any other outcome rejects the pending call; an OK result whose purchase is still
        // pending, for example, gives "The purchase didn't complete (0)."
        PluginCall call = pendingPurchase;
        pendingPurchase = null;
        if (call == null) return;
        // USER_CANCELED is 1: the user closed the dialog themselves.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            call.reject("cancelled");
        } else {
            call.reject("The purchase didn't complete (" + result.getResponseCode() + ").");
        }
    }
}
