/* Stand-in for Google Play Billing's Purchase: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds only a SKU and token, unlike Play Billing's, which parses signed order JSON.
 */
public class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", purchaseToken=" + purchaseToken + ")";
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
