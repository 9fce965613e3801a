package com.elvovia.rewardstobitcoin;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PurchaseHolder extends RecyclerView.ViewHolder {
    private final TextView mNameField;
    private final TextView mTextField;
    private final FrameLayout mRightArrow;
    private final LinearLayout mMessage;

    public PurchaseHolder(@NonNull View itemView) {
        super(itemView);
        mNameField = itemView.findViewById(R.id.name_text); mTextField = itemView.findViewById(R.id.message_text);
        mRightArrow = itemView.findViewById(R.id.right_arrow); mMessage = itemView.findViewById(R.id.message);
    }

    public void bind(@NonNull MyPurchase myPurchase) {
        long diff = System.currentTimeMillis() - Long.valueOf(myPurchase.getPurchaseTimeMillis());
        String status = "Pending...";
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
        setName(status);
        setMessage(myPurchase.getOrderId());
    }

    private void setName(@Nullable String text) {
        mNameField.setText(text);
    }

    private void setMessage(@Nullable String text) {
        mTextField.setText(text);
    }
}
