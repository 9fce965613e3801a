/*
 * Drives AccountActivity against a seeded database and a local HTTP backend. The test signs in,
 * stores a linking key and three purchases, and injects an OkHttpClient aimed at the mock server.
 * It then checks the user id, the backup line and both balances, the lnurlauthqr request and the
 * QR code drawn from its reply. Finally it checks what tapping the code does, first with no wallet
 * that handles lightning links and then with one.
 */
package com.elvovia.rewardstobitcoin;

import static com.elvovia.rewardstobitcoin.TestSupport.HOUR;
import static com.elvovia.rewardstobitcoin.TestSupport.purchase;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetFirebase();
        // Every request to /lnurlauthqr gets this body, and the QR code checked below is expected
        // to hold the part after the comma.
        server = TestSupport.backend(Collections.singletonMap("lnurlauthqr", "ok,LNURL1AUTHCODE"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void showsTheAccountBalancesAndTheAuthQrCode() throws Exception {
        String uid = TestSupport.signIn();
        TestSupport.write("user-info/" + uid, Collections.singletonMap("linkingKey", "02abcdef"));
        // The ages decide the balances asserted below. The 50-hour-old unpaid 5k_sats order counts
        // as available (5000), the hour-old 25k_sats order as pending (25000), and the paid
        // 200k_sats order counts in neither.
        TestSupport.write("iap/" + uid + "/a", purchase("GPA.1", "5k_sats", 50 * HOUR, false));
        TestSupport.write("iap/" + uid + "/b", purchase("GPA.2", "25k_sats", HOUR, false));
        TestSupport.write("iap/" + uid + "/c", purchase("GPA.3", "200k_sats", 60 * HOUR, true));

        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class);
        AccountActivity activity = controller.get();
        // The client is set between buildActivity and setup, so it is already in place when the
        // activity's lifecycle runs.
        activity.client = TestSupport.clientFor(server);
        controller.setup();
        TestSupport.idle();

        assertEquals("User Id: " + uid, activity.userIdtv.getText().toString());
        assertEquals("LNURL Auth Backup: Back Up Exists!", activity.lnurlauthkey.getText().toString());
        assertEquals("Available Balance: 5000 sats", activity.availablebalancetv.getText().toString());
        assertEquals("Pending Balance: 25000 sats", activity.pendingbalancetv.getText().toString());

        HttpUrl request = TestSupport.takeRequest(server, "lnurlauthqr");
        assertEquals(uid, request.queryParameter("userId"));
        // The code arrives on another thread after the reply, so a single idle is not enough;
        // await polls until the holder shows.
        TestSupport.await(() -> activity.lnurlholder.getVisibility() == View.VISIBLE);
        ImageView qr = activity.findViewById(R.id.lnurliv);
        assertEquals("LNURL1AUTHCODE", QrCodes.decode(qr));

        // With this on, starting an intent that no registered activity handles fails as it would
        // on a device, so this first tap finds no wallet.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        qr.performClick();
        TestSupport.idle();
        assertEquals("No Lightning Wallet found", TestSupport.snackbar(activity));

        ResolveInfo wallet = new ResolveInfo();
        wallet.activityInfo = new ActivityInfo();
        wallet.activityInfo.packageName = "wallet";
        wallet.activityInfo.name = "wallet.PayActivity";
        // Registers a handler for exactly the intent the tap sends: VIEW of lightning:<code> in
        // the BROWSABLE category. The second tap therefore starts an activity instead of failing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("lightning:LNURL1AUTHCODE")).addCategory(Intent.CATEGORY_BROWSABLE), wallet);
        qr.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("lightning:LNURL1AUTHCODE", intent.getDataString());
    }
}
