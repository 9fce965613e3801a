/*
 * Stand-in for Google Play Billing's BillingClient (the 1.x API; a billing service, not served
 * here). It connects, lists the asked SKUs and answers every billing flow unpaid: the user
 * cancelled and nothing was bought. Only a test's own call to completeNextFlowWithPurchase makes
 * the next flow end in a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_DISCONNECTED = -1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<>();
    private boolean ready;
    private String nextPurchaseToken;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real Builder keeps it for binding to the Play billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Here the client is ready at once and setup always succeeds. The real client is ready
        // only after its service connection completes, and that connection can fail.
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** One SkuDetails per asked SKU, titled with its id; the stand-in knows no prices. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType(), sku, null));
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED, details);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        final List<Purchase> bought;
        if (nextPurchaseToken == null) {
            bought = null;
        } else {
            bought = Collections.singletonList(new Purchase(params.getSkuDetails().getSku(), nextPurchaseToken));
            owned.addAll(bought);
            nextPurchaseToken = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(bought == null ? BillingResponse.USER_CANCELED : BillingResponse.OK, bought);
            }
        });
        return BillingResponse.OK;
    }

    /** For tests only: the next billing flow ends in a purchase with this token. */
    public void completeNextFlowWithPurchase(String purchaseToken) {
        nextPurchaseToken = purchaseToken;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean found = false;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                found = true;
                break;
            }
        }
        final int responseCode = found ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    private void post(Runnable callback) {
        mainThread.post(callback);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
