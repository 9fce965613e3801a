/*
 * Seeds sixty announcements under iapannouncements. The test checks that the announcements screen
 * shows only the fifty with the highest revtime, lowest first, each row with its text and its time
 * formatted in UTC.
 */
package com.elvovia.rewardstobitcoin;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsActivityTest {
    private TimeZone timeZone;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetFirebase();
        timeZone = TimeZone.getDefault();
        // The zone is pinned so the expected time strings do not depend on the machine; tearDown
        // puts the old zone back.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void showsTheFiftyWithTheHighestRevtimeInAscendingOrder() {
        TestSupport.signIn();
        Map<String, Object> announcements = new HashMap<>();
        for (int i = 0; i < 60; i++) {
            // revtime takes each value from 0 to 59 once, in another order than the keys
            int revtime = (i * 37) % 60;
            Map<String, Object> announcement = new HashMap<>();
            announcement.put("text", "news " + revtime);
            announcement.put("time", 1700000000000L + revtime * 1000L);
            announcement.put("revtime", revtime);
            announcements.put("k" + i, announcement);
        }
        TestSupport.write("iapannouncements", announcements);

        AnnouncementsActivity activity = Robolectric.buildActivity(AnnouncementsActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = activity.findViewById(R.id.announcementsrv);
        TestSupport.layout(list);

        // Fifty children means the ten lowest revtimes, 0 to 9, are left out.
        assertEquals(50, list.getChildCount());
        for (int i = 0; i < 50; i++) {
            int revtime = 10 + i;
            // The base time reads 22:13:20, so revtime r shows minute 13 + (20+r)/60 and second
            // (20+r)%60. For example, r=45 gives 22:14:05.
            assertEquals(String.format("22:%02d:%02d 14/11/2023", 13 + (20 + revtime) / 60, (20 + revtime) % 60),
                    TestSupport.text(list.getChildAt(i), R.id.name_text));
            assertEquals("news " + revtime, TestSupport.text(list.getChildAt(i), R.id.text_text));
        }
    }
}
