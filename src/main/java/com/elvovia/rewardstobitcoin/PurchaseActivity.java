/*
 * Shows one in-app purchase of the signed-in user and lets them withdraw it. The order id comes
 * from the launching intent and has its dots turned into hyphens to form a database key. The
 * record under iap/<uid>/<key> is read once. From that record the status is derived from elapsed
 * time and the paid flag. For a ready purchase, three requests run: a balance check, a withdrawal
 * request triggered by the button, and an LNURL code request whose result is drawn as a QR image.
 * OkHttp callbacks run off the main thread, so every view change is posted back through
 * runOnUiThread.
 */
package com.elvovia.rewardstobitcoin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.sumimakito.awesomeqr.AwesomeQrRenderer;
import com.github.sumimakito.awesomeqr.RenderResult;
import com.github.sumimakito.awesomeqr.option.RenderOption;
import com.github.sumimakito.awesomeqr.option.color.Color;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PurchaseActivity extends AppCompatActivity {
    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    TextView orderidtv, productidtv, purchasetimetv, statustv, onchaintx, paidTime;
    RelativeLayout withdrawholder, lnurlholder;
    EditText withdrawet;
    Button withdrawbutton;
    ImageView lnurliv;
    /**
     * orderId is the value as received and is only displayed; orderIdfixed is the hyphenated form
     * used both as the database key and as the orderId query parameter.
     */
    String orderId, orderIdfixed;
    /**
     * One client is shared by all requests from this screen, so they reuse its connection pool and
     * dispatcher.
     */
    OkHttpClient client = new OkHttpClient();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_layout);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        firebaseDatabase  = FirebaseDatabase.getInstance();
        firebaseAuth  = FirebaseAuth.getInstance();

        orderidtv = findViewById(R.id.orderId);
        productidtv = findViewById(R.id.productId);
        purchasetimetv = findViewById(R.id.purchaseTime);
        statustv = findViewById(R.id.status);
        paidTime = findViewById(R.id.paidTime);
        onchaintx = findViewById(R.id.onchaintx);
        withdrawholder = findViewById(R.id.withdrawholder);
        withdrawet = findViewById(R.id.withdrawet);
        withdrawbutton = findViewById(R.id.withdrawbutton);
        lnurliv = findViewById(R.id.lnurliv);
        lnurlholder = findViewById(R.id.lnurlholder);

        // The launching intent must carry an "orderId" string extra, because the replace two lines
        // down dereferences it.
        orderId = getIntent().getStringExtra("orderId");
        orderidtv.setText("OrderId: " + orderId);
        // Realtime Database keys may not contain '.', so dots are replaced to match how the record
        // is keyed, e.g. "A.12.3" becomes "A-12-3".
        orderIdfixed = orderId.replace(".","-");

        // Everything below needs a signed-in user, because the uid is part of both the database
        // path and every request; otherwise only the order id is shown.
        if (firebaseAuth.getCurrentUser() != null) {

            String myPurchasePageRef = "iap/" + firebaseAuth.getCurrentUser().getUid() + "/" + orderIdfixed;
            Log.e("PA", "orderId: " + orderIdfixed + ", " + myPurchasePageRef);

            // A single-value read fetches the record once and stops listening, so later changes
            // (for example the paid flag flipping) only show after the activity is recreated.
            firebaseDatabase.getReference().child(myPurchasePageRef).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Log.e("PA", "got data: " + snapshot.getValue());
                    // The record is mapped through MyPurchase's bean properties; the node is
                    // expected to exist, since the fields are read without a null check.
                    MyPurchase myPurchase = snapshot.getValue(MyPurchase.class);

                    productidtv.setText("ProductId: " + myPurchase.getProductId());

                    Calendar dateTime = Calendar.getInstance(Locale.getDefault());
                    // The purchase time is stored as a string of epoch milliseconds and parsed
                    // with Long.valueOf.
                    dateTime.setTimeInMillis(Long.valueOf(myPurchase.getPurchaseTimeMillis()));
                    String DateAndTime = DateFormat.format("HH:mm:ss dd/MM/yyyy", dateTime).toString();
                    purchasetimetv.setText("Purchase Date: " + DateAndTime);

                    String status;
                    long diff = System.currentTimeMillis() - Long.valueOf(myPurchase.getPurchaseTimeMillis());
                    // The leading number of the product id is scaled by 1000, e.g. "5k_sats"
                    // splits to "5", giving 5000; a product id not in that form throws
                    // NumberFormatException.
                    Integer amount = 1000 * Integer.valueOf(myPurchase.getProductId().split("k_sats")[0]);
                    // 49 hours is 176,400,000 ms; the purchase must be older than that and still
                    // unpaid to be offered for withdrawal.
                    if (diff > 49 * 60 * 60 * 1000 && !myPurchase.getPaid()) {
                        status = "Ready to Withdraw";
                        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://backend.example/getonbal").newBuilder();
                        urlBuilder.addQueryParameter("amount", String.valueOf(amount));
                        urlBuilder.addQueryParameter("userId", firebaseAuth.getCurrentUser().getUid());
                        String getonbalReq = urlBuilder.build().toString();

                        final Request request = new Request.Builder()
                                .url(getonbalReq)
                                .build();

                        // The balance check only changes the screen when the body contains
                        // "noktopay", and it then replaces the status text set further down; any
                        // other reply leaves the screen unchanged.
                        client.newCall(request).enqueue(new Callback() {
                            @Override public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                            }

                            @Override public void onResponse(Call call, Response response) throws IOException {
                                if (!response.isSuccessful()) {
                                    response.close();
                                    throw new IOException("Unexpected code " + response);
                                }

                                final String responseData = response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("PA", "getonbal responseData: " + responseData);
                                        if (responseData.contains("noktopay")) {
                                            statustv.setText("Status: App Wallet does not have enough funds for this withdrawal. Please try again later, check announcements page for more details.");
                                        }
                                    }
                                });
                            }
                        });

                    } else {
                        status = "Pending...";
                    }
                    // Paid overrides both earlier outcomes regardless of elapsed time, so a paid
                    // purchase never shows the withdraw panel.
                    if (myPurchase.getPaid()) {
                        status = "Paid";
                        if(myPurchase.getPaidTime() != null && myPurchase.getPaidTime() > 0) {
                            Calendar dateTime2 = Calendar.getInstance(Locale.getDefault());
                            dateTime2.setTimeInMillis(myPurchase.getPaidTime());
                            String DateAndTimePaid = DateFormat.format("HH:mm:ss dd/MM/yyyy", dateTime2).toString();
                            paidTime.setText("Paid Date: " + DateAndTimePaid);
                            paidTime.setVisibility(View.VISIBLE);
                        }
                        // A reference containing "lnbc" is treated as a Lightning invoice and not
                        // shown; any other non-empty reference is shown as an on-chain transaction
                        // id on a block-explorer link.
                        if (myPurchase.getWithdrawalRef() != null && myPurchase.getWithdrawalRef().length() > 0 &&
                                !myPurchase.getWithdrawalRef().contains("lnbc")) {
                            onchaintx.setText("Onchain TX: " + "https://blockstream.info/tx/" + myPurchase.getWithdrawalRef());
                            onchaintx.setVisibility(View.VISIBLE);
                        }
                    }

                    // With the amount from above, only products of 1000k sats or more, e.g.
                    // "1000k_sats" giving 1,000,000, get the hint that also offers on-chain
                    // withdrawal.
                    if (amount >= 1000 * 1000) withdrawet.setHint("Paste LN invoice(free) or bitcoin address (%1 fee)");

                    statustv.setText("Status: " + status);
                    // Only the ready state shows the withdraw panel and requests an LNURL code;
                    // the pending and paid states stop here.
                    if (status.equals("Ready to Withdraw")) {
                        withdrawholder.setVisibility(View.VISIBLE);
                        withdrawbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String invoice = withdrawet.getText().toString();
                                // Empty input is ignored. Otherwise the button is disabled until a
                                // reply or failure arrives, so one tap cannot send duplicate
                                // withdrawal requests.
                                if (!invoice.equals("")) {
                                    withdrawbutton.setEnabled(false);
                                    HttpUrl.Builder urlBuilder = HttpUrl.parse("https://backend.example/inappwd").newBuilder();
                                    urlBuilder.addQueryParameter("invoice", invoice);
                                    urlBuilder.addQueryParameter("orderId", orderIdfixed);
                                    urlBuilder.addQueryParameter("userId", firebaseAuth.getCurrentUser().getUid());
                                    String url = urlBuilder.build().toString();

                                    final Request request = new Request.Builder()
                                            .url(url)
                                            .build();

                                    client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            // A network failure and a non-success HTTP code both
                                            // end here, so the red status and re-enabled button
                                            // cover both cases.
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    statustv.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                                                    statustv.setText("Status: error");
                                                    withdrawbutton.setEnabled(true);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (!response.isSuccessful()) {
                                                response.close();
                                                // Routing a bad HTTP code into onFailure reuses its
                                                // error display and button re-enable instead of
                                                // leaving the button disabled.
                                                onFailure(call, new IOException("Unexpected code " + response));
                                                return;
                                            }

                                            final String responseData = response.body().string();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    Log.e("PA", "responseData: " + responseData);
                                                    // Success is judged by the substring "OK" anywhere
                                                    // in the body. On success the LNURL QR is hidden,
                                                    // since the order has been withdrawn another way.
                                                    if (responseData.contains("OK")) {
                                                        statustv.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                                        lnurlholder.setVisibility(View.INVISIBLE);
                                                    } else {
                                                        statustv.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                                                    }

                                                    // The reply is read as comma-separated text with the
                                                    // message in the second field, e.g. "OK,Sent" shows
                                                    // "Sent"; a body without a comma shows "error".
                                                    String withdrawres = responseData.contains(",") ? responseData.split(",")[1] : "error";
                                                    statustv.setText("Status: " + withdrawres);
                                                    // The button is re-enabled after either outcome, so
                                                    // the user can retry with different input.
                                                    withdrawbutton.setEnabled(true);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                        HttpUrl.Builder urlBuilderLnurl = HttpUrl.parse("https://backend.example/lnurlrequestwdcodecustom").newBuilder();
                        // This balance is the product's leading number times 1,000,000, i.e. 1000
                        // times the amount above; e.g. "5k_sats" gives 5,000,000.
                        String amountlnurl = String.valueOf(1000000 * Integer.valueOf(myPurchase.getProductId().split("k_sats")[0]));
                        Log.e("PA","balance: " + amountlnurl);
                        urlBuilderLnurl.addQueryParameter("balance", amountlnurl);
                        urlBuilderLnurl.addQueryParameter("orderId", orderIdfixed);
                        urlBuilderLnurl.addQueryParameter("userId", firebaseAuth.getCurrentUser().getUid());
                        String urlLnurl = urlBuilderLnurl.build().toString();

                        final Request requestLnurl = new Request.Builder()
                                .url(urlLnurl)
                                .build();

                        client.newCall(requestLnurl).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (!response.isSuccessful()) {
                                    response.close();
                                    throw new IOException("Unexpected code " + response);
                                }

                                final String responseData = response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.e("PA", "responseData: " + responseData);
                                        // This reply is checked for lowercase "ok", unlike the
                                        // withdrawal reply, and the LNURL code is taken from the
                                        // second comma-separated field.
                                        if (responseData.contains("ok")) {
                                            String lnurlcode = responseData.split(",")[1];

                                            // Fixed opaque black-on-white colors with auto
                                            // coloring off keep the QR high-contrast for scanning.
                                            Color color = new Color();
                                            color.setLight(0xFFFFFFFF);
                                            color.setDark(0xFF000000);
                                            color.setBackground(0xFFFFFFFF);
                                            color.setAuto(false);

                                            RenderOption renderOption = new RenderOption();
                                            renderOption.setContent(lnurlcode);
                                            // Rendered at 800 px with a 20 px border and medium
                                            // error correction, which lets the code survive the
                                            // rounded, scaled-down pattern dots set below.
                                            renderOption.setSize(800);
                                            renderOption.setBorderWidth(20);
                                            renderOption.setEcl(ErrorCorrectionLevel.M);
                                            renderOption.setPatternScale(0.35f);
                                            renderOption.setRoundedPatterns(true);
                                            renderOption.setClearBorder(true);
                                            renderOption.setColor(color);

                                            try {
                                                RenderResult render = AwesomeQrRenderer.render(renderOption);
                                                // Only a bitmap result is shown; the holder becomes
                                                // visible only after a successful render, so a
                                                // failed render leaves the QR hidden.
                                                if (render.getBitmap() != null) {
                                                    // render.getBitmap() returns the rendered QR code bitmap
                                                    lnurliv.setImageBitmap(render.getBitmap());
                                                    lnurlholder.setVisibility(View.VISIBLE);
                                                } else {
                                                    if(render.getType() == RenderResult.OutputType.GIF) {
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Tapping the QR hands the code to any installed app
                                            // that handles the lightning: URI scheme. If no
                                            // activity resolves the intent, a Snackbar is shown so
                                            // startActivity is never called without a handler.
                                            lnurliv.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                    intent.setData(Uri.parse("lightning:" + lnurlcode));
                                                    if (intent.resolveActivity(getApplication().getPackageManager()) != null) {
                                                        startActivity(intent);
                                                    } else {
                                                        Snackbar.make(lnurlholder, "No Lightning Wallet found", Snackbar.LENGTH_LONG)
                                                                .show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        } else {
            // Without a signed-in user nothing is loaded and the screen keeps only the order id
            // line.
            Log.e("PA", "user not available!!!");
        }
    }
}
