/*
 * Opens PurchaseActivity for one order id with an OkHttpClient aimed at a mock backend. It checks
 * the order's details and each withdrawal path: a paid order with its on-chain link, an app wallet
 * without funds, an invoice paid or refused, and the LNURL withdraw QR code. The replies map
 * starts empty and each test fills in its paths before opening; unanswered paths get an empty
 * body. Times are formatted in UTC and the old zone is restored afterwards.
 */
package com.elvovia.rewardstobitcoin;

import static com.elvovia.rewardstobitcoin.TestSupport.HOUR;
import static com.elvovia.rewardstobitcoin.TestSupport.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    /**
     * The dispatcher reads this map on every request, so entries put after setUp still take
     * effect.
     */
    private final Map<String, String> replies = new HashMap<>();
    private MockWebServer server;
    private TimeZone timeZone;
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetFirebase();
        server = TestSupport.backend(replies);
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        uid = TestSupport.signIn();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        TimeZone.setDefault(timeZone);
    }

    private PurchaseActivity open(String orderId) {
        Intent intent = new Intent().putExtra("orderId", orderId);
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, intent);
        // Injected before setup so the activity's lifecycle already sends to the mock server.
        controller.get().client = TestSupport.clientFor(server);
        controller.setup();
        TestSupport.idle();
        return controller.get();
    }

    /** A 5k_sats purchase 50 hours old and unpaid, stored under GPA-11-22. */
    private PurchaseActivity openReadyToWithdraw() {
        // The database key uses dashes where the order id has a dot, and the requests below are
        // expected to carry the key form GPA-11-22.
        TestSupport.write("iap/" + uid + "/GPA-11-22", purchase("GPA.11-22", "5k_sats", 50 * HOUR, false));
        return open("GPA.11-22");
    }

    @Test
    public void showsAPaidPurchaseWithItsOnchainTransaction() {
        Map<String, Object> paid = new HashMap<>();
        paid.put("orderId", "GPA.12-34");
        paid.put("productId", "25k_sats");
        // purchaseTimeMillis is stored as a string, as TestSupport.purchase does, while paidTime
        // is stored as a number.
        paid.put("purchaseTimeMillis", "1700000000000");
        paid.put("paid", true);
        paid.put("paidTime", 1700200000000L);
        paid.put("withdrawalRef", "f00dcafe");
        TestSupport.write("iap/" + uid + "/GPA-12-34", paid);
        // The same map is stored again under another key with a lightning invoice as its
        // reference, and that order is expected to hide the on-chain line.
        paid.put("withdrawalRef", "lnbc2500u1pexample");
        TestSupport.write("iap/" + uid + "/GPA-56-78", paid);

        PurchaseActivity activity = open("GPA.12-34");
        assertEquals("OrderId: GPA.12-34", activity.orderidtv.getText().toString());
        assertEquals("ProductId: 25k_sats", activity.productidtv.getText().toString());
        // 1700000000000 reads 22:13:20 on 14/11/2023 in UTC. paidTime is 200,000 seconds
        // (55:33:20) later, which gives 05:46:40 on 17/11/2023.
        assertEquals("Purchase Date: 22:13:20 14/11/2023", activity.purchasetimetv.getText().toString());
        assertEquals("Status: Paid", activity.statustv.getText().toString());
        assertEquals("Paid Date: 05:46:40 17/11/2023", activity.paidTime.getText().toString());
        assertEquals(View.VISIBLE, activity.onchaintx.getVisibility());
        assertEquals("Onchain TX: https://blockstream.info/tx/f00dcafe", activity.onchaintx.getText().toString());
        assertEquals(View.GONE, activity.withdrawholder.getVisibility());

        assertEquals(View.GONE, open("GPA.56-78").onchaintx.getVisibility());
    }

    @Test
    public void warnsWhenTheAppWalletCannotPay() throws Exception {
        replies.put("getonbal", "noktopay");
        PurchaseActivity activity = openReadyToWithdraw();

        HttpUrl request = TestSupport.takeRequest(server, "getonbal");
        // A 5k_sats order is asked for here as 5000, while lnurlrequestwdcodecustom gets 5000000
        // for the same order.
        assertEquals("5000", request.queryParameter("amount"));
        assertEquals(uid, request.queryParameter("userId"));
        // Only the start of the status is compared, so any text after that sentence is allowed.
        TestSupport.await(() -> activity.statustv.getText().toString().startsWith(
                "Status: App Wallet does not have enough funds for this withdrawal."));
    }

    @Test
    public void withdrawsToAnInvoice() throws Exception {
        replies.put("inappwd", "OK,Payment sent");
        PurchaseActivity activity = openReadyToWithdraw();
        assertEquals("Status: Ready to Withdraw", activity.statustv.getText().toString());
        assertEquals(View.VISIBLE, activity.withdrawholder.getVisibility());

        // This first tap has an empty invoice field; the button stays enabled and, as the count
        // below shows, nothing is sent.
        activity.withdrawbutton.performClick();
        assertEquals(true, activity.withdrawbutton.isEnabled());
        activity.withdrawet.setText("lnbc50u1pinvoice");
        activity.withdrawbutton.performClick();

        HttpUrl request = TestSupport.takeRequest(server, "inappwd");
        assertEquals("lnbc50u1pinvoice", request.queryParameter("invoice"));
        assertEquals("GPA-11-22", request.queryParameter("orderId"));
        assertEquals(uid, request.queryParameter("userId"));
        // The reply "OK,Payment sent" is expected to show as the text after the comma, in green.
        TestSupport.await(() -> activity.statustv.getText().toString().equals("Status: Payment sent"));
        assertEquals(activity.getResources().getColor(android.R.color.holo_green_dark), activity.statustv.getCurrentTextColor());
        assertEquals(View.INVISIBLE, activity.lnurlholder.getVisibility());
        // The three requests are the two the screen sends on opening (getonbal and
        // lnurlrequestwdcodecustom, as the other tests show) and one inappwd.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void showsAFailedWithdrawalInRed() throws Exception {
        // This reply does not start with OK; the test expects the status "error" in red and a
        // button that can be tapped again.
        replies.put("inappwd", "invoice expired");
        PurchaseActivity activity = openReadyToWithdraw();

        activity.withdrawet.setText("lnbc50u1pinvoice");
        activity.withdrawbutton.performClick();

        TestSupport.takeRequest(server, "inappwd");
        TestSupport.await(() -> activity.statustv.getText().toString().equals("Status: error"));
        assertEquals(activity.getResources().getColor(android.R.color.holo_red_dark), activity.statustv.getCurrentTextColor());
        assertEquals(true, activity.withdrawbutton.isEnabled());
    }

    @Test
    public void showsTheLnurlWithdrawQrCode() throws Exception {
        replies.put("lnurlrequestwdcodecustom", "ok,LNURL1WITHDRAW");
        PurchaseActivity activity = openReadyToWithdraw();

        HttpUrl request = TestSupport.takeRequest(server, "lnurlrequestwdcodecustom");
        assertEquals("5000000", request.queryParameter("balance"));
        assertEquals("GPA-11-22", request.queryParameter("orderId"));
        assertEquals(uid, request.queryParameter("userId"));
        TestSupport.await(() -> activity.lnurlholder.getVisibility() == View.VISIBLE);
        assertEquals("LNURL1WITHDRAW", QrCodes.decode(activity.lnurliv));

        // Ensures that the snackbar read after the tap was caused by the tap.
        assertNull(TestSupport.snackbar(activity));
        activity.lnurliv.performClick();
        TestSupport.idle();
        assertEquals("No Lightning Wallet found", TestSupport.snackbar(activity));
    }
}
