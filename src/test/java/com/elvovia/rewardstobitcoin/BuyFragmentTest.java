/*
 * Hosts a BuyFragment in a plain FragmentActivity, committing synchronously so its view exists at
 * once. It then checks that this view is an EditText showing the fragment's greeting.
 */
package com.elvovia.rewardstobitcoin;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuyFragmentTest {

    @Test
    public void showsItsGreetingInAnEditText() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BuyFragment fragment = new BuyFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertEquals("Hello BuyFragment!", ((EditText) fragment.getView()).getText().toString());
    }
}
