package ads;

import com.android.billingclient.api.Purchase;
import com.cyvanor.hearts.MainActivity;

import java.util.Collections;
import java.util.List;

import z0.h_2;
import z0.k_2;
import z0.l_2;
import z0.m_2;

public class BillingManager implements k_2, m_2, h_2, l_2 {

    private enum PendingAction {
        none,
        check,
        buy
    };

    private boolean destroyed = false;
    private boolean busy = false;
    private boolean adsEnabled = true;//assume true till we lookup
    private boolean linksEnabled = true;
    private PendingAction pendingAction = PendingAction.none;

    private MainActivity activity;
    private com.android.billingclient.api.a_2 billingClient;
    private boolean connected;

    private static void logResult(com.android.billingclient.api.d_2 result) {
    }

    public BillingManager(MainActivity activity) {

        this.activity = activity;
        connected = false;//to be sure
        try {
            billingClient = com.android.billingclient.api.a_2.e(activity).d(this).b().a();
            setPendingAction(PendingAction.check);
        } catch (Exception e) {

        }
        TableSeatFragment screen = activity.resourceLoader.currentScreen;
        if (screen instanceof MainMenuFragment)
            screen.redrawNeeded = true;
    }

    private void setAdsHidden(boolean hidden) {
        adsEnabled = !hidden;
        if (!adsEnabled)
            activity.showScreen(Screen.HIDE_AD);
        TableSeatFragment screen = activity.resourceLoader.currentScreen;
        if (screen instanceof MainMenuFragment)
            screen.redrawNeeded = true;
    }

    private void setLinksHidden(boolean hidden) {
        linksEnabled = !hidden;
        TableSeatFragment screen = activity.resourceLoader.currentScreen;
        if (screen instanceof MainMenuFragment)
            screen.redrawNeeded = true;
    }

    private void setPendingAction(PendingAction pendingAction) {
        this.pendingAction = pendingAction;
        if (busy)
            return;
        busy = true;
        billingClient.h(this);//start connection, d() then runs the pending action
    }

    private void purchase(String productName) {
        if (destroyed || !connected || billingClient == null || busy)
            return;

        if (!billingClient.c()) {
            //not yet connected, so reconnect and wait till connected and d() is called
            setPendingAction(PendingAction.buy);
            return;
        }

        busy = true;
        try {
            com.android.billingclient.api.g_2.a_2 prod = com.android.billingclient.api.g_2.a()
                    .b(Collections.singletonList(
                            com.android.billingclient.api.g_2.b_2.a()
                                    .b(productName)
                                    .c("inapp")//in-app non subscription
                                    .a()));
            billingClient.f(prod.a(), this);
        } catch (Throwable t) {
            busy = false;
        }
    }

    @Override
    public void a(com.android.billingclient.api.d_2 result, List purchases) {

        if (result.b() == 0) {
            for (Purchase purchase : (List<Purchase>) purchases)
                handlePurchase(purchase);
        }
        busy = false;
    }

    @Override
    public void b(com.android.billingclient.api.d_2 result, List productDetails) {
        //result of the product details query started in purchase()
        if (productDetails == null || productDetails.size() <= 0) {
            busy = false;
            return;
        }

        com.android.billingclient.api.c_2.b_2 details = com.android.billingclient.api.c_2.b_2.a()
                .b((com.android.billingclient.api.f_2) productDetails.get(0))
                .a();//use first result
        com.android.billingclient.api.c_2 params = com.android.billingclient.api.c_2.a()
                .b(Collections.singletonList(details))
                .a();
        com.android.billingclient.api.d_2 billingResult = billingClient.d(activity, params);//trigger InAppPurchase activity
        if (billingResult.b() == 7)//already own item
        {
            restorePurchases();
        } else if (billingResult.b() != 0) {
            busy = false;
        }
    }

    @Override
    public void c(com.android.billingclient.api.d_2 result, List history) {
        //result of restorePurchases()
        busy = false;
        if (result.b() == 0) {
            if (history != null)
                for (Purchase purchase : (List<Purchase>) history)
                    handlePurchase(purchase);
        }
        if (result.b() == 7) {
            restorePurchases();

        }
    }

    @Override
    public void d(com.android.billingclient.api.d_2 result) {
        //result of starting the connection, runs the pending check or purchase
        if (destroyed)
            return;

        connected = result.b() != 3;

        PendingAction action = pendingAction;
        pendingAction = PendingAction.none;
        busy = false;

        if (result.b() == 0) {
            connected = true;
            if (action == PendingAction.check)
                restorePurchases();
            if (action == PendingAction.buy)
                buyNoAds();
        }
    }

    @Override
    public void e() {
        //connection dropped

    }

    void restorePurchases() {
        //check for existing purchases
        if (destroyed || billingClient == null)
            return;

        if (!billingClient.c())//if not connected yet, then do so, and then d() is called
        {
            setPendingAction(PendingAction.check);
        } else {

            z0.n_2 params = z0.n_2.a()
                    .b("inapp")
                    .a();
            billingClient.g(params, this);// results of query

        }

    }

    public void destroy() {
        destroyed = true;
        billingClient.b();
        billingClient = null;
        activity = null;
    }

    void handlePurchase(Purchase purchase) {
        if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.b().contains("hearts.no_ads"))
                setAdsHidden(purchase.c() == Purchase.PurchaseState.PURCHASED);
            if (purchase.b().contains("hearts.no_links"))
                setLinksHidden(purchase.c() == Purchase.PurchaseState.PURCHASED);

            if (!purchase.f()) {
                z0.a_2 acknowledgePurchaseParams = z0.a_2.b()
                        .b(purchase.d())
                        .a();
                billingClient.a(acknowledgePurchaseParams, billingResult -> {
                    logResult(billingResult);
                });
            }
        }
    }

    public boolean areAdsEnabled() {
        return adsEnabled;
    }

    public boolean canShowAds() {
        return connected && adsEnabled;
    }

    public boolean areLinksEnabled() {
        return linksEnabled;
    }

    public void refreshPurchases() {
        restorePurchases();
    }

    public void buyNoAds() {
        purchase("hearts.no_ads");
    }

}
