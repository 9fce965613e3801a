/*
 * Holds the two text views of one announcement row. The adapter calls bind, which formats the
 * announcement's millisecond timestamp as a local date string and puts it in the date view, then
 * puts the message in the text view.
 */
package com.elvovia.rewardstobitcoin;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class AnnouncementHolder extends RecyclerView.ViewHolder {

    private final TextView mTextField;
    private final TextView mDateField;

    public AnnouncementHolder(@NonNull View itemView) {
        super(itemView);

        // The date goes into the view with id name_text and the message into text_text.
        mDateField = itemView.findViewById(R.id.name_text);
        mTextField = itemView.findViewById(R.id.text_text);
    }

    public void bind(@NonNull Announcement announcement) {
        // setTimeInMillis takes a primitive long, so a record without a time unboxes null and
        // throws.
        Long time = announcement.getTime();
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(time);
        // A 24-hour time followed by day/month/year, in the device's default time zone.
        String date = DateFormat.format("HH:mm:ss dd/MM/yyyy", cal).toString();
        setDate(date);
        setMessage(announcement.getText());
    }

    private void setDate(@Nullable String date) {
        mDateField.setText(date);
    }

    private void setMessage(@Nullable String message) {
        mTextField.setText(message);
    }
}
