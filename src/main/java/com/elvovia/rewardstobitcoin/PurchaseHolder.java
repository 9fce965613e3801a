/*
 * Binds one MyPurchase to a list row, showing its order id and a status text with a matching icon.
 * The status follows the same rules as the purchase detail screen: pending for the first 49 hours
 * after purchase, ready to withdraw after that, and paid overriding both. The views are looked up
 * once in the constructor and reused on every bind.
 */
package com.elvovia.rewardstobitcoin;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PurchaseHolder extends RecyclerView.ViewHolder {
    private final TextView mStatusField;
    private final TextView mOrderIdField;
    private final FrameLayout mRightArrow;
    private final LinearLayout mMessage;

    public PurchaseHolder(@NonNull View itemView) {
        super(itemView);
        mStatusField = itemView.findViewById(R.id.name_text);
        mOrderIdField = itemView.findViewById(R.id.message_text);
        mRightArrow = itemView.findViewById(R.id.right_arrow);
        mMessage = itemView.findViewById(R.id.message);
    }

    public void bind(@NonNull MyPurchase myPurchase) {
        long diff = System.currentTimeMillis() - Long.valueOf(myPurchase.getPurchaseTimeMillis());
        String status = "Pending...";
        // This time test does not check the paid flag; the paid branch below runs afterwards and
        // overwrites both the text and the icon, so a paid row never shows as ready.
        if (diff > 49 * 60 * 60 * 1000) {
            status = "Ready to Withdraw";
            mRightArrow.setBackgroundResource(R.drawable.ic_file_upload_black_24dp);
        } else {
            mRightArrow.setBackgroundResource(R.drawable.ic_access_time_black_24dp);
        }
        if (myPurchase.getPaid()) {
            status = "Paid";
            mRightArrow.setBackgroundResource(R.drawable.ic_check_black_24dp);
        }
        // The status is set last, after the paid override, so only one final text reaches the
        // view.
        setStatus(status);
        setOrderId(myPurchase.getOrderId());
    }

    private void setStatus(@Nullable String text) {
        mStatusField.setText(text);
    }

    private void setOrderId(@Nullable String text) {
        mOrderIdField.setText(text);
    }
}
