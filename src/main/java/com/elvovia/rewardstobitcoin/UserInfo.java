/*
 * Plain data holder for a user's record, filled by Firebase through the no-argument constructor
 * and the getter/setter pairs. It exposes the linking key, the withdrawal-lock flag and the
 * balance.
 */
package com.elvovia.rewardstobitcoin;

public class UserInfo {
    private String mLinkingKey;
    /**
     * A primitive boolean, so a record without this property reads as false.
     */
    private boolean mWdlock;
    /**
     * Boxed Long, so a record without a balance leaves this null rather than zero; callers must
     * check for null before unboxing.
     */
    private Long mBalance;

    public UserInfo() {
        // Default constructor required for calls to DataSnapshot.getValue(UserInfo.class)
    }

    public UserInfo(String linkingKey, boolean wdlock, String refcode, Long balance, String promo, String message) {
        this.mLinkingKey = linkingKey;
        this.mWdlock = wdlock;
        this.mBalance = balance;
    }

    public String getLinkingKey() {
        return mLinkingKey;
    }

    public void setLinkingKey(String linkingKey) {
        this.mLinkingKey = linkingKey;
    }

    /**
     * The getter and setter pair named Wdlock maps to the "wdlock" property in the database
     * record.
     */
    public boolean getWdlock() {
        return mWdlock;
    }

    public void setWdlock(boolean wdlock) {
        this.mWdlock = wdlock;
    }

    public Long getBalance() {
        return mBalance;
    }

    public void setBalance(Long balance) {
        this.mBalance = balance;
    }
}
