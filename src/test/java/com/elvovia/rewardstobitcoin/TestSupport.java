/*
 * Helpers shared by the Robolectric tests. They clear the Firebase singletons, sign in, build
 * purchase records, write data, and point HTTP clients at a MockWebServer that answers by path.
 * They also wait for replies from other threads, lay lists out, and read texts and snackbars.
 * Writes end by draining the main looper, so work posted to the main thread runs before a test
 * reads the screen.
 */
package com.elvovia.rewardstobitcoin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Shared setup: a fresh sign-in service and database per test, data in the app's shape, backends. */
final class TestSupport {
    /**
     * HOUR is a long, so products such as 60 * HOUR stay in long arithmetic.
     */
    static final long HOUR = 3600 * 1000L;

    private TestSupport() {
    }

    /** Forgets the signed-in user and all data, which otherwise last for the whole test run. */
    static void resetFirebase() throws Exception {
        for (Class<?> type : new Class<?>[] {FirebaseAuth.class, FirebaseDatabase.class}) {
            // The field is private and static, hence setAccessible and a null target object.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static String signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** One child of iap/<uid> as the backend writes it. */
    static Map<String, Object> purchase(String orderId, String productId, long ageMillis, boolean paid) {
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("orderId", orderId);
        purchase.put("productId", productId);
        // Stored as a string of epoch milliseconds, ageMillis before now; 50 * HOUR gives two days
        // and two hours ago.
        purchase.put("purchaseTimeMillis", String.valueOf(System.currentTimeMillis() - ageMillis));
        purchase.put("paid", paid);
        return purchase;
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An OkHttpClient that sends the app's requests, URLs unchanged but for their host, to the server. */
    static OkHttpClient clientFor(final MockWebServer server) {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            // Only scheme, host and port change, so the server sees the path and query the app
            // built.
            HttpUrl url = chain.request().url().newBuilder()
                    .scheme("http").host(server.getHostName()).port(server.getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
    }

    /** Runs the main thread's work until the condition holds, as replies arrive from other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows ten seconds in all. Each round drains the main looper, tests the condition, then
        // sleeps 20 ms so other threads can deliver.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** Lays a view out on a tall screen, so that a list makes a row for each of its items. */
    static void layout(View view) {
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        // A 100,000-pixel height keeps every row on screen, so even fifty announcements all become
        // children.
        int height = View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY);
        view.measure(width, height);
        view.layout(0, 0, 1080, 100_000);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the Snackbar showing in the activity, or null. */
    static String snackbar(Activity activity) {
        // The snackbar's text view is found by the design library's id; with no snackbar showing,
        // this returns null.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Each request is answered with the reply for its path ("getonbal", ...), or an empty body. */
    static MockWebServer backend(final Map<String, String> replies) {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The key is the path without its leading slash, so /getonbal looks up getonbal; a
                // missing key yields a 200 reply with an empty body.
                String reply = replies.get(request.getRequestUrl().encodedPath().substring(1));
                return new MockResponse().setBody(reply == null ? "" : reply);
            }
        });
        return server;
    }

    /** The next request to the path; the others are skipped. */
    static HttpUrl takeRequest(MockWebServer server, String path) throws InterruptedException {
        while (true) {
            // A null after ten seconds means no request came, which fails the test. Requests to
            // other paths are consumed and cannot be taken again.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            if (request == null) throw new AssertionError("no request to " + path);
            if (request.getRequestUrl().encodedPath().equals("/" + path)) return request.getRequestUrl();
        }
    }
}
