/*
 * Firebase-mapped record of one purchase under iap/<uid>. AccountActivity reads the product id,
 * purchase time and paid flag to sort the purchase into a balance.
 */
package com.elvovia.rewardstobitcoin;

public class MyPurchase {
    /**
     * Firebase derives property names from the getters and setters, so this field maps to the key
     * orderId despite its spelling.
     */
    private String mOrderid;
    /**
     * Kept as text and parsed with Long.valueOf by AccountActivity, so it must hold a decimal
     * millisecond count.
     */
    private String mPurchaseTimeMillis;
    /**
     * A primitive, so a record without this key leaves it false and the purchase counts as unpaid.
     */
    private boolean mPaid;
    /**
     * Expected in the form "<n>k_sats"; the number before the suffix is the amount in thousands of
     * sats.
     */
    private String mProductId;
    /**
     * A boxed Long, so it can stay null for purchases that have not been paid out.
     */
    private Long mPaidTime;
    private String mWithdrawalId;
    private String mWithdrawalRef;


    public MyPurchase() {
        // Default constructor required for calls to DataSnapshot.getValue(MyPurchase.class)
    }

    public MyPurchase(String orderid, String purchasetimemillis, boolean paid, String productId, Long paidTime, String withdrawalId, String withdrawalRef) {
        this.mOrderid = orderid;
        this.mPurchaseTimeMillis = purchasetimemillis;
        this.mPaid = paid;
        this.mProductId = productId;
        this.mPaidTime = paidTime;
        this.mWithdrawalId = withdrawalId;
        this.mWithdrawalRef = withdrawalRef;
    }

    public String getOrderId() {
        return mOrderid;
    }

    public void setOrderId(String orderid) {
        this.mOrderid = orderid;
    }

    public String getPurchaseTimeMillis() {
        return mPurchaseTimeMillis;
    }

    public void setPurchaseTimeMillis(String purchasetimemillis) {
        this.mPurchaseTimeMillis = purchasetimemillis;
    }

    public boolean getPaid() {
        return mPaid;
    }

    public void setPaid(boolean paid) {
        this.mPaid = paid;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        this.mProductId = productId;
    }

    public Long getPaidTime() {
        return mPaidTime;
    }

    public void setPaidTime(Long paidTime) {
        this.mPaidTime = paidTime;
    }

    public String getWithdrawalId() {
        return mWithdrawalId;
    }

    public void setWithdrawalId(String withdrawalId) {
        this.mWithdrawalId = withdrawalId;
    }

    public String getWithdrawalRef() {
        return mWithdrawalRef;
    }

    public void setWithdrawalRef(String withdrawalRef) {
        this.mWithdrawalRef = withdrawalRef;
    }
}
