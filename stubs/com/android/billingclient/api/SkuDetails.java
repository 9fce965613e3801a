/* Stand-in for Google Play Billing's SkuDetails: see BillingClient. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String title;
    private final String price;

    /**
     * Takes four fields, unlike Play Billing's, which parses a JSON string.
     */
    SkuDetails(String sku, String type, String title, String price) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
