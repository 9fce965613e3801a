/*
 * Builds the signed-in user's account screen from three independent sources that finish in any
 * order. A persistent listener on user-info/<uid> reports whether a backup key exists. A one-shot
 * read of iap/<uid> sorts each purchase into pending, available or paid totals. An asynchronous
 * HTTP request fetches a code that is drawn as a tappable QR image. All loading happens in
 * onCreate and only when a user is signed in, and onDestroy detaches the persistent listener.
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
import android.util.Log;
import android.view.View;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AccountActivity extends AppCompatActivity {
    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    ImageView lnurliv;
    TextView userIdtv;
    TextView lnurlauthkey;
    TextView availablebalancetv;
    TextView pendingbalancetv;
    RelativeLayout lnurlholder;
    /**
     * One client per screen instance, used for the single QR request made in onCreate.
     */
    OkHttpClient client = new OkHttpClient();
    /**
     * Both reference and listener are kept so onDestroy can detach the same listener from the same
     * path; they stay null when nobody is signed in.
     */
    DatabaseReference userInfoRef;
    ValueEventListener userInfoListener;
    /**
     * Running totals in sats filled by the purchase read; each parsed purchase is added to exactly
     * one of the three.
     */
    int pendingbalance = 0;
    int availablebalance = 0;
    int paidbalance = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_layout);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();

        lnurliv = findViewById(R.id.lnurliv);
        lnurlholder = findViewById(R.id.lnurlholder);

        userIdtv = findViewById(R.id.userId);
        lnurlauthkey = findViewById(R.id.lnurlauthkey);
        availablebalancetv = findViewById(R.id.availablebalance);
        pendingbalancetv = findViewById(R.id.pendingbalance);

        // With no signed-in user the screen keeps its layout defaults and starts no database reads
        // or network calls.
        if (firebaseAuth.getCurrentUser() != null) {
            final String uid = firebaseAuth.getCurrentUser().getUid();
            userIdtv.setText("User Id: " + uid);


            // This listener stays attached until the screen is destroyed and runs again on every
            // change under user-info/<uid>.
            // The backup text is only ever set once a non-empty key is seen, and is never reset.
            userInfoRef = firebaseDatabase.getReference().child("user-info/" + uid);
            userInfoListener = userInfoRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Log.e("AA", "user-info got data: " + dataSnapshot.getValue());
                    // The snapshot is mapped onto UserInfo; when the path holds no data the result
                    // is null, which the check below handles.
                    UserInfo userInfo = dataSnapshot.getValue(UserInfo.class);
                    if (userInfo != null && userInfo.getLinkingKey()!= null) {
                        if (userInfo.getLinkingKey().length() > 0) {
                            lnurlauthkey.setText("LNURL Auth Backup: Back Up Exists!");
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            // Totals are zeroed right before the read so that the loop starts from a known state.
            pendingbalance = 0;
            availablebalance = 0;
            paidbalance = 0;
            // A single read, so balances shown are a snapshot taken when the screen opened and do
            // not follow later changes.
            firebaseDatabase.getReference().child("iap/" + uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        MyPurchase myPurchase = ds.getValue(MyPurchase.class);
                        if (myPurchase != null) {
                            // The product id's text before "k_sats" is read as thousands of sats,
                            // e.g. "5k_sats" splits to "5", giving 5 * 1000 = 5000. An id without
                            // a numeric prefix makes Integer.valueOf throw.
                            int given_amount = Integer.valueOf(myPurchase.getProductId().split("k_sats")[0]) * 1000;
                            // purchases stay pending for 49 hours
                            if (System.currentTimeMillis() - Long.valueOf(myPurchase.getPurchaseTimeMillis()) > 2 * 24 * 3600 * 1000 + 3600000) {
                                // The window is 2 * 24 * 3600 * 1000 + 3600000 = 176,400,000 ms,
                                // which still fits in an int. The comparison is strict, so a
                                // purchase exactly that old still counts as pending. The stored
                                // time is a string, so it must parse as a decimal long.
                                if (!myPurchase.getPaid()) {
                                    availablebalance = availablebalance + given_amount;
                                } else {
                                    paidbalance = paidbalance + given_amount;
                                }
                            } else {
                                pendingbalance = pendingbalance + given_amount;
                            }
                        }
                    }
                    // Only available and pending totals reach the screen; the paid total is
                    // computed alongside them.
                    availablebalancetv.setText("Available Balance: " + availablebalance + " sats");
                    pendingbalancetv.setText("Pending Balance: " + pendingbalance + " sats");
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.lnurl-backend.example/lnurlauthqr").newBuilder();
            // The builder percent-encodes the uid as a query value.
            urlBuilder.addQueryParameter("userId", uid);
            String url = urlBuilder.build().toString();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // The callback runs on an OkHttp background thread, which is why every view update
            // below goes through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // On a non-success status the response is closed before throwing, and the QR
                    // holder stays hidden.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    } else {
                        // The body is read here on the background thread, because reading it
                        // consumes the stream; only the resulting string is passed to the UI
                        // thread.
                        final String responseData = response.body().string();
                        AccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("PA", "responseData: " + responseData);
                                // The body is treated as comma-separated text containing "ok",
                                // with the code in the second field, e.g. "ok,CODE" yields "CODE".
                                if (responseData.contains("ok")) {
                                    final String lnurlcode = responseData.split(",")[1];
                                    // Fixed black-on-white colours with automatic colour picking
                                    // turned off.
                                    Color color = new Color();
                                    color.setLight(0xFFFFFFFF);
                                    color.setDark(0xFF000000);
                                    color.setBackground(0xFFFFFFFF);
                                    color.setAuto(false);
                                    // An 800 px image with a 20 px border and medium error
                                    // correction, drawn with small rounded modules.
                                    RenderOption renderOption = new RenderOption();
                                    renderOption.setContent(lnurlcode);
                                    renderOption.setSize(800);
                                    renderOption.setBorderWidth(20);
                                    renderOption.setEcl(ErrorCorrectionLevel.M);
                                    renderOption.setPatternScale(0.35f);
                                    renderOption.setRoundedPatterns(true);
                                    renderOption.setClearBorder(true);
                                    renderOption.setColor(color);

                                    try {
                                        // Rendering errors are caught and printed, so the holder
                                        // becomes visible only when a bitmap was actually
                                        // produced.
                                        RenderResult render = AwesomeQrRenderer.render(renderOption);
                                        if (render.getBitmap() != null) {
                                            lnurliv.setImageBitmap(render.getBitmap());
                                            lnurlholder.setVisibility(View.VISIBLE);
                                        } else if (render.getType() == RenderResult.OutputType.GIF) {

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Tapping hands the code to any app that handles lightning:
                                    // URIs, or says that there is none.
                                    lnurliv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent i = new Intent();
                                            i.setAction(Intent.ACTION_VIEW);
                                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                                            i.setData(Uri.parse("lightning:" + lnurlcode));
                                            // Checking for a handler first keeps startActivity
                                            // from failing when no app accepts the intent.
                                            if (i.resolveActivity(getApplication().getPackageManager()) != null) {
                                                startActivity(i);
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
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        // The guard covers the no-user case, where onCreate never created the reference or the
        // listener.
        if (userInfoListener != null) {
            userInfoRef.removeEventListener(userInfoListener);
        }
        super.onDestroy();
    }
}
