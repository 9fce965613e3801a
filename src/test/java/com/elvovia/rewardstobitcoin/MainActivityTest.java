/*
 * Exercises MainActivity from its launch intent. It covers anonymous sign-in, the purchase list
 * following the database, opening a purchase, the toggled explainer, products from the billing
 * client and their reload, the limit on unpaid sats, the path from a store purchase to
 * validateinapp, and the menu. One test adds a Fuel interceptor, and tearDown removes it because
 * the FuelManager instance lasts beyond the test.
 */
package com.elvovia.rewardstobitcoin;

import static com.elvovia.rewardstobitcoin.TestSupport.HOUR;
import static com.elvovia.rewardstobitcoin.TestSupport.purchase;
import static com.elvovia.rewardstobitcoin.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.kittinunf.fuel.core.FuelManager;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetFirebase();
    }

    @After
    public void tearDown() {
        FuelManager.Companion.getInstance().removeAllRequestInterceptors();
    }

    /** Starts the launcher activity that the manifest declares. */
    private MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // Asking the package manager for the launch intent proves the manifest makes MainActivity
        // the launcher, not merely that it can start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static RecyclerView list(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Layout is needed before rows exist as child views; without it getChildAt finds nothing.
        TestSupport.layout(list);
        return list;
    }

    @Test
    public void signsInAndListsPurchasesAsTheyArrive() {
        MainActivity activity = start();
        // No signIn call comes before this, so the activity must have signed in on its own.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nopurchasestv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mypurchases).getVisibility());

        // These writes come after the activity started, so the list must follow database changes
        // rather than read once.
        TestSupport.write("iap/" + uid + "/a", purchase("GPA.1", "5k_sats", HOUR, false));
        TestSupport.write("iap/" + uid + "/b", purchase("GPA.2", "25k_sats", 50 * HOUR, false));
        TestSupport.write("iap/" + uid + "/c", purchase("GPA.3", "200k_sats", 60 * HOUR, true));

        assertEquals(View.GONE, activity.findViewById(R.id.nopurchasestv).getVisibility());
        RecyclerView purchases = list(activity, R.id.mypurchases);
        assertEquals(3, purchases.getChildCount());
        // The rows follow keys a, b and c: the hour-old order is pending, the 50-hour-old one can
        // be withdrawn, and the paid one shows Paid.
        String[][] rows = {{"Pending...", "GPA.1"}, {"Ready to Withdraw", "GPA.2"}, {"Paid", "GPA.3"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(purchases.getChildAt(i), R.id.name_text));
            assertEquals(rows[i][1], text(purchases.getChildAt(i), R.id.message_text));
        }
    }

    @Test
    public void tappingAPurchaseOpensIt() {
        String uid = TestSupport.signIn();
        // The key GPA-7 differs from the order id GPA.7, so the intent checked below must carry
        // the stored orderId field, not the key.
        TestSupport.write("iap/" + uid + "/GPA-7", purchase("GPA.7", "5k_sats", HOUR, false));
        MainActivity activity = start();

        list(activity, R.id.mypurchases).getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("GPA.7", intent.getStringExtra("orderId"));
    }

    @Test
    public void tappingTheHeaderShowsAndHidesTheExplainer() {
        MainActivity activity = start();
        View text2 = activity.findViewById(R.id.text2);
        int before = text2.getVisibility();
        activity.findViewById(R.id.header1).performClick();
        // Compares against the state found at start, so the test holds whichever visibility the
        // layout gives text2.
        assertEquals(before == View.VISIBLE ? View.GONE : View.VISIBLE, text2.getVisibility());
        activity.findViewById(R.id.header1).performClick();
        assertEquals(before, text2.getVisibility());
    }

    @Test
    public void purchasesStopAtAMillionUnpaidSats() {
        String uid = TestSupport.signIn();
        for (int i = 0; i < 5; i++) {
            // Five unpaid 200k_sats orders make exactly 1,000,000 sats, and the assertions expect
            // that amount alone to block buying.
            TestSupport.write("iap/" + uid + "/o" + i, purchase("GPA." + i, "200k_sats", HOUR, false));
        }
        MainActivity activity = start();

        assertEquals("Purchases disabled because you have over 1m sats pending", TestSupport.snackbar(activity));
        // A null adapter means the product list was never filled.
        assertNull(((RecyclerView) activity.findViewById(R.id.products)).getAdapter());
    }

    @Test
    public void paidPurchasesDoNotCountTowardsTheLimit() {
        String uid = TestSupport.signIn();
        for (int i = 0; i < 5; i++) {
            // With the first order paid, 800,000 sats stay unpaid, under the limit, so all three
            // products are listed.
            TestSupport.write("iap/" + uid + "/o" + i, purchase("GPA." + i, "200k_sats", HOUR, i == 0));
        }
        MainActivity activity = start();

        assertNull(TestSupport.snackbar(activity));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.products)).getAdapter().getItemCount());
    }

    @Test
    public void listsTheProductsAndLoadsThemAgainOnTheButton() {
        MainActivity activity = start();
        RecyclerView products = list(activity, R.id.products);
        String[] skus = {"5k_sats", "25k_sats", "200k_sats"};
        assertEquals(skus.length, products.getChildCount());
        for (int i = 0; i < skus.length; i++) {
            assertEquals(skus[i], text(products.getChildAt(i), R.id.product_title));
        }

        // Dropping the adapter ensures the count checked after the tap comes from the reload, not
        // the first load.
        products.setAdapter(null);
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, "Load products", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        TestSupport.idle();
        assertEquals(skus.length, products.getAdapter().getItemCount());
    }

    @Test
    public void buyingIsUnpaidUntilTheStoreReportsAPurchaseThenValidates() throws Exception {
        // validateinapp answers ok; any other path gets an empty body.
        MockWebServer server = TestSupport.backend(Collections.singletonMap("validateinapp", "ok"));
        server.start();
        // Fuel sends requests to their real host, so this rewrites only scheme, host and port and
        // keeps the path and query the app chose.
        FuelManager.Companion.getInstance().addRequestInterceptor(next -> request -> {
            HttpUrl url = HttpUrl.get(request.getUrl()).newBuilder()
                    .scheme("http").host(server.getHostName()).port(server.getPort()).build();
            request.setUrl(url.url());
            return next.invoke(request);
        });
        MainActivity activity = start();
        RecyclerView products = list(activity, R.id.products);

        // Row 1 is 25k_sats. The billing client ends this first flow as cancelled, so no
        // validation request may be sent.
        products.getChildAt(1).performClick();
        TestSupport.idle();
        assertEquals(0, server.getRequestCount());

        // The next flow now ends in a purchase with token-1, which the app must forward along with
        // the user and product ids.
        activity.getBillingClient().completeNextFlowWithPurchase("token-1");
        products.getChildAt(1).performClick();
        TestSupport.idle();
        // takeRequest skips requests to other paths and waits up to ten seconds for this one.
        HttpUrl validation = TestSupport.takeRequest(server, "validateinapp");
        assertEquals("token-1", validation.queryParameter("purchaseToken"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), validation.queryParameter("userId"));
        assertEquals("25k_sats", validation.queryParameter("productId"));
        server.shutdown();
    }

    @Test
    public void menuOpensAccountAndAnnouncements() {
        MainActivity activity = start();
        // getNextStartedActivity consumes the intent it returns, so the second read sees only the
        // announcements intent.
        shadowOf(activity).clickMenuItem(R.id.action_account);
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_announcements);
        Intent announcements = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnnouncementsActivity.class.getName(), announcements.getComponent().getClassName());
    }
}
