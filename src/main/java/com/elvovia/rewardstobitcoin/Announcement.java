/*
 * Plain data record that Firebase fills from each child of iapannouncements. The holder shows time
 * and text, and revtime is the key the announcement list sorts on.
 */
package com.elvovia.rewardstobitcoin;

public class Announcement {

    private String mText;
    private Long mTime;
    private Long mRevtime;

    /**
     * Firebase calls this no-argument constructor and then fills fields through the setters.
     */
    public Announcement() {
        // Default constructor required for calls to DataSnapshot.getValue(Announcement.class)
    }

    /**
     * Times are epoch milliseconds; AnnouncementHolder formats the time field.
     */
    public Announcement(String text, Long time, Long revtime) {
        mText = text;
        mTime = time;
        mRevtime = revtime;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public Long getTime() {
        return mTime;
    }

    public void setTime(Long time) {
        this.mTime = time;
    }

    public Long getRevtime() {
        return mRevtime;
    }

}
