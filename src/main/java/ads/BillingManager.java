/*
 * Connects to Google Play Billing, checks whether the in-app products that remove ads or links are
 * owned, and can start a purchase of the ad-removal product. The busy flag lets only one billing
 * step run at a time. A query or purchase that finds the client not ready stores a pending action
 * and starts a connection, and onBillingSetupFinished then runs that action. Owned purchases from
 * both the purchase flow and the restore query go through handlePurchase, which changes the ad and
 * link flags, asks a main-menu screen to redraw, and acknowledges unacknowledged purchases.
 */
package ads;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cyvanor.hearts.MainActivity;

import java.util.Collections;
import java.util.List;

/**
 * The class is its own listener for every asynchronous billing callback, and each callback clears
 * busy when its step has ended.
 */
public class BillingManager implements ProductDetailsResponseListener, PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener {

    /**
     * What onBillingSetupFinished should do after a connection succeeds; it is reset to none
     * before it is run.
     */
    private enum PendingAction {
        none,
        check,
        buy
    };

    private boolean destroyed = false;
    /**
     * True while a connection or a query is in flight; purchase refuses to start while it is set,
     * and setPendingAction then only stores the action instead of starting a second connection.
     */
    private boolean busy = false;
    private boolean adsEnabled = true;//assume true till we lookup
    private boolean linksEnabled = true;
    private PendingAction pendingAction = PendingAction.none;

    private MainActivity activity;
    private BillingClient billingClient;
    /**
     * Set from the setup result; canShowAds reports false until a setup has finished, and purchase
     * does nothing while it is false.
     */
    private boolean connected;

    private static void logResult(BillingResult result) {
    }

    public BillingManager(MainActivity activity) {

        this.activity = activity;
        connected = false;//to be sure
        // If building the client throws, billingClient stays null, no initial check is queued, and
        // the ad and link flags keep their default true.
        try {
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            setPendingAction(PendingAction.check);
        } catch (Exception e) {

        }
        TableSeatFragment screen = activity.gameLoop.currentScreen;
        if (screen instanceof MainMenuFragment)
            screen.redrawNeeded = true;
    }

    /**
     * Hiding ads also tells the activity to show Screen.HIDE_AD, while hiding links only changes
     * its flag; both ask the main menu to redraw.
     */
    private void setAdsHidden(boolean hidden) {
        adsEnabled = !hidden;
        if (!adsEnabled)
            activity.showScreen(Screen.HIDE_AD);
        TableSeatFragment screen = activity.gameLoop.currentScreen;
        if (screen instanceof MainMenuFragment)
            screen.redrawNeeded = true;
    }

    private void setLinksHidden(boolean hidden) {
        linksEnabled = !hidden;
        TableSeatFragment screen = activity.gameLoop.currentScreen;
        if (screen instanceof MainMenuFragment)
            screen.redrawNeeded = true;
    }

    /**
     * Always stores the action, but starts a connection only when nothing else is in flight; a
     * later call overwrites an action that has not yet run.
     */
    private void setPendingAction(PendingAction pendingAction) {
        this.pendingAction = pendingAction;
        if (busy)
            return;
        busy = true;
        billingClient.startConnection(this);//start connection, onBillingSetupFinished() then runs the pending action
    }

    /**
     * Requires an earlier setup that counted as connected; if the client is no longer ready, it
     * reconnects and retries through the buy action.
     */
    private void purchase(String productName) {
        if (destroyed || !connected || billingClient == null || busy)
            return;

        if (!billingClient.isReady()) {
            //not yet connected, so reconnect and wait till connected and onBillingSetupFinished() is called
            setPendingAction(PendingAction.buy);
            return;
        }

        // busy stays set across the asynchronous details query and is cleared by
        // onProductDetailsResponse or onPurchasesUpdated, or here if building or sending the query
        // throws.
        busy = true;
        try {
            QueryProductDetailsParams.Builder prod = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productName)
                                    .setProductType("inapp")//in-app non subscription
                                    .build()));
            billingClient.queryProductDetailsAsync(prod.build(), this);
        } catch (Throwable t) {
            busy = false;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List purchases) {

        // Purchases are handled only on response code 0, but busy is cleared whatever the result,
        // which ends a flow launched by onProductDetailsResponse.
        if (result.getResponseCode() == 0) {
            for (Purchase purchase : (List<Purchase>) purchases)
                handlePurchase(purchase);
        }
        busy = false;
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List productDetails) {
        //result of the product details query started in purchase()
        if (productDetails == null || productDetails.size() <= 0) {
            busy = false;
            return;
        }

        // Only the first returned product is offered; purchase asks for a single product ID.
        BillingFlowParams.ProductDetailsParams details = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails((ProductDetails) productDetails.get(0))
                .build();//use first result
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(details))
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);//trigger InAppPurchase activity
        // On code 7 busy stays set until the restore query answers in onQueryPurchasesResponse, on
        // code 0 it stays set until onPurchasesUpdated, and any other code ends the flow here.
        if (billingResult.getResponseCode() == 7)//already own item
        {
            restorePurchases();
        } else if (billingResult.getResponseCode() != 0) {
            busy = false;
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List history) {
        //result of restorePurchases()
        busy = false;
        if (result.getResponseCode() == 0) {
            if (history != null)
                for (Purchase purchase : (List<Purchase>) history)
                    handlePurchase(purchase);
        }
        // A code 7 answer starts another restore query.
        if (result.getResponseCode() == 7) {
            restorePurchases();

        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        //result of starting the connection, runs the pending check or purchase
        if (destroyed)
            return;

        // Any code other than 3 counts as connected, but only code 0 runs the pending action,
        // which is read and reset first so the restore or buy it starts can store a new one.
        connected = result.getResponseCode() != 3;

        PendingAction action = pendingAction;
        pendingAction = PendingAction.none;
        busy = false;

        if (result.getResponseCode() == 0) {
            connected = true;
            if (action == PendingAction.check)
                restorePurchases();
            if (action == PendingAction.buy)
                buyNoAds();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        //connection dropped

    }

    /**
     * Queries owned in-app purchases directly, or when the client is not ready reconnects with the
     * check action so onBillingSetupFinished calls back here.
     */
    void restorePurchases() {
        //check for existing purchases
        if (destroyed || billingClient == null)
            return;

        if (!billingClient.isReady())//if not connected yet, then do so, and then onBillingSetupFinished() is called
        {
            setPendingAction(PendingAction.check);
        } else {

            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType("inapp")
                    .build();
            billingClient.queryPurchasesAsync(params, this);// results of query

        }

    }

    /**
     * After this, purchase, restorePurchases and onBillingSetupFinished return early.
     */
    public void destroy() {
        destroyed = true;
        billingClient.endConnection();
        billingClient = null;
        activity = null;
    }

    /**
     * Only purchases in the PURCHASED state count, so a pending purchase changes no flag and is
     * not acknowledged; one purchase can list both products, so both checks run.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.getProducts().contains("hearts.no_ads"))
                setAdsHidden(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
            if (purchase.getProducts().contains("hearts.no_links"))
                setLinksHidden(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The acknowledgement result is passed to logResult.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    logResult(billingResult);
                });
            }
        }
    }

    public boolean areAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Ads are shown only once billing has connected and no ad-removal purchase has been found.
     */
    public boolean canShowAds() {
        return connected && adsEnabled;
    }

    public boolean areLinksEnabled() {
        return linksEnabled;
    }

    public void refreshPurchases() {
        restorePurchases();
    }

    /**
     * Goes through purchase, so it is ignored while another billing step is busy.
     */
    public void buyNoAds() {
        purchase("hearts.no_ads");
    }

}
