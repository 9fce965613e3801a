/*
 * Runs the app's main screen. It signs the user in to Firebase anonymously if needed, shows their
 * purchase records stored under iap/<uid> in the Realtime Database, and adds up the unpaid ones.
 * Google Play Billing is set up only when that unpaid total is below a limit. Once connected, the
 * billing client loads the SKUs into a product list, and clicking a product launches the purchase
 * flow. A finished purchase is consumed, and its token, user id and product id are sent to a
 * validation server over HTTP GET.
 */
package com.elvovia.rewardstobitcoin

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * The activity is its own PurchasesUpdatedListener, so results of every billing flow started in
 * initProductAdapter come back to onPurchasesUpdated.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {

    private lateinit var auth: FirebaseAuth
    /**
     * Assigned only in setupBillingClient, which runs only after the unpaid check passes.
     * onLoadProductsClicked, the product click handler and purchase handling all depend on it
     * having been set.
     */
    lateinit var billingClient: BillingClient

    private lateinit var productsAdapter: ProductsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)

        auth = FirebaseAuth.getInstance()

        // Both branches end in setupPurchasesList. On the anonymous path it runs only after
        // sign-in completes successfully, and on failure the list is never set up.
        if (auth.currentUser == null) {
            auth.signInAnonymously()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Sign in success, set up the UI for the signed-in user
                        Log.e("TAG", "signInAnonymously:success")

                        setupPurchasesList()

                    } else {
                        // If sign in fails, log the error.
                        Log.e("TAG", "signInAnonymously:failure", task.exception)

                    }

                }
        } else {
            Log.e("TAG", "already signed in!")
            println("signed in user: " + auth.currentUser?.uid)
            Log.e("TAG", "signed in user: " + auth.currentUser?.uid)
            setupPurchasesList()
        }

        val text2 = findViewById<TextView>(R.id.text2)
        val header1 = findViewById<TextView>(R.id.header1)
        // Tapping the header toggles text2 between visible and gone.
        header1.setOnClickListener {
            if (text2.visibility == View.VISIBLE) {
                text2.visibility = View.GONE
            } else {
                text2.visibility = View.VISIBLE
            }
        }


        val userId = auth.currentUser?.uid
        val database = FirebaseDatabase.getInstance()
        // Same iap/<uid> node that setupPurchasesList binds to the list. Here it is read only to
        // total the unpaid purchases.
        val iap = database.reference.child("iap").child(userId.toString())

        val purchasesListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Sum the sats of all unpaid purchases
                var unpaid = 0
                for (purchaseSnapshot in dataSnapshot.children) {
                    val purchase = purchaseSnapshot.getValue(MyPurchase::class.java)
                    if (purchase?.paid!!) {
                        Log.e("paid?", purchase?.orderId)
                    } else {

                        // The product id is split on "k_sats" and the leading part is parsed.
                        // "25k_sats" becomes ["25", ""] and then 25, so the total counts thousands
                        // of sats.
                        unpaid += purchase!!.productId.split("k_sats")[0].toInt()

                    }
                }
                Log.e("TAG", "unpaid total: " + unpaid)
                // Because units are thousands of sats, the limit of 1000 means one million sats,
                // matching the Snackbar text. At or above it, setupBillingClient never runs and
                // products are not loaded.
                if (unpaid < 1000) {
                    setupBillingClient()
                } else {
                    Snackbar.make(myToolbar,
                        "Purchases disabled because you have over 1m sats pending",
                        Snackbar.LENGTH_LONG)
                        .show()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Reading purchases failed, log a message
                Log.w("TAG", "loadPost:onCancelled", databaseError.toException())
            }
        }

        // A single-value listener reads the node once and does not keep watching, so the billing
        // decision is made once per onCreate.
        iap.addListenerForSingleValueEvent(purchasesListener)

    }

    private fun setupPurchasesList() {
        val currentUser = auth.currentUser
        val userId = currentUser?.uid
        println("signed in user: " + currentUser?.uid)
        val database = FirebaseDatabase.getInstance()
        val iap = database.reference.child("iap").child(userId.toString())

        // Binding to the activity's lifecycle lets FirebaseUI start and stop listening with it, so
        // the adapter follows live changes under iap/<uid>.
        val options = FirebaseRecyclerOptions.Builder<MyPurchase>()
            .setQuery(iap, MyPurchase::class.java)
            .setLifecycleOwner(this)
            .build()

        val adapter = object : FirebaseRecyclerAdapter<MyPurchase, PurchaseHolder>(options) {
            // Once at least one record exists, the "no purchases" placeholder is hidden and the
            // list is shown.
            override fun onDataChanged() {
                if (getItemCount() > 0) {
                    findViewById<TextView>(R.id.nopurchasestv).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.mypurchases).visibility = View.VISIBLE

                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseHolder {
                val inflater = LayoutInflater.from(parent.context)
                return PurchaseHolder(inflater.inflate(R.layout.message, parent, false))

            }

            override fun onBindViewHolder(holder: PurchaseHolder,
                                          position: Int,
                                          model: MyPurchase) {
                holder.bind(model)
                // The order id handed to PurchaseActivity is read back from the row's message_text
                // view, so it is whatever PurchaseHolder.bind wrote there.
                holder.itemView.setOnClickListener { view ->

                    Log.e("MA", "item clicked: " + view.findViewById<TextView>(R.id.message_text).text)
                    val intent = Intent(this@MainActivity, PurchaseActivity::class.java)
                    intent.putExtra("orderId",
                        view.findViewById<TextView>(R.id.message_text).text.toString())
                    startActivity(intent)

                }
            }
        }

        // Starts the query at once instead of waiting for the lifecycle owner to reach its started
        // state.
        adapter.startListening()

        val purchasesList = findViewById<RecyclerView>(R.id.mypurchases)

        purchasesList.adapter = adapter
    }

    /**
     * Builds the client with this activity as its purchases listener and connects. When setup
     * returns OK and the client is ready, it queries details for skuList and hands them to
     * initProductAdapter. A disconnect is only logged, with no reconnect attempt.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    println("BILLING | startConnection | RESULT OK")

                    if (billingClient.isReady) {
                        val params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP)
                            .build()
                        billingClient.querySkuDetailsAsync(params) { responseCode, skuDetailsList ->
                            if (responseCode == BillingClient.BillingResponse.OK) {
                                println("querySkuDetailsAsync, responseCode: $responseCode")
                                println("skuDetails: ${skuDetailsList.size}")
                                initProductAdapter(skuDetailsList)
                            } else {
                                println("Can't querySkuDetailsAsync, responseCode: $responseCode")
                            }
                        }
                    } else {
                        println("Billing Client not ready")
                    }
                } else {
                    println("BILLING | startConnection | RESULT: $billingResponseCode")
                }
            }

            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        })
    }

    /**
     * Repeats the SKU query done after setup. Its View parameter lets it serve as a layout click
     * handler. It reads billingClient, so setupBillingClient must already have run.
     */
    fun onLoadProductsClicked(view: View) {
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            billingClient.querySkuDetailsAsync(params) { responseCode, skuDetailsList ->
                if (responseCode == BillingClient.BillingResponse.OK) {
                    println("querySkuDetailsAsync, responseCode: $responseCode")
                    println("skuDetails: ${skuDetailsList.size}")
                    initProductAdapter(skuDetailsList)
                } else {
                    println("Can't querySkuDetailsAsync, responseCode: $responseCode")
                }
            }
        } else {
            println("Billing Client not ready")
        }
    }

    /**
     * Replaces the products list's adapter. Clicking an item launches the Play billing flow for
     * that SkuDetails, and the outcome arrives through onPurchasesUpdated.
     */
    fun initProductAdapter(skuDetailsList: List<SkuDetails>) {
        productsAdapter = ProductsAdapter(skuDetailsList) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(it)
                .build()
            billingClient.launchBillingFlow(this@MainActivity, billingFlowParams)
        }
        findViewById<RecyclerView>(R.id.products).adapter = productsAdapter
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        println("onPurchasesUpdated: $responseCode")
        // The response code is only logged, and the purchase list is passed on whatever the code.
        allowMultiplePurchases(purchases)
    }

    private fun allowMultiplePurchases(purchases: MutableList<Purchase>?) {

        // Only the first purchase in the list is handled, and a null list does nothing.
        val purchase = purchases?.first()
        if (purchase != null) {

            Log.e("MA", "purchase: " + purchase.toString())
            // Note the sku is expected to be consumable
            val productId = purchase.sku
            Log.e("MA", "productId: " + productId)


            // Consuming the purchase lets the same consumable SKU be bought again. The server is
            // contacted only when the consume reports OK with a token.
            billingClient.consumeAsync(purchase.purchaseToken,
                ConsumeResponseListener { responseCode, purchaseToken ->
                    if (responseCode == BillingClient.BillingResponse.OK && purchaseToken != null) {
                        println("AllowMultiplePurchases success, responseCode: $responseCode")
                        println("purchaseToken: $purchaseToken")




                        // The query string is the purchase token, the current user's id and the
                        // SKU, joined by plain concatenation.
                        val urlstring = "https://validation-server.example/validateinapp?purchaseToken=" + purchaseToken + "&userId=" + auth.currentUser?.uid + "&productId=" + productId
                        Log.e("MA", "urlstring: " + urlstring)

                        // The response body or exception is only printed. join waits for the
                        // request to finish on the thread running the consume callback.
                        urlstring.httpGet().responseString { request, response, result ->
                            when (result) {
                                is Result.Failure -> {
                                    val ex = result.getException()
                                    println(ex)
                                }
                                is Result.Success -> {
                                    val data = result.get()
                                    println(data)
                                }
                            }
                        }.join()






                    } else {
                        println("Can't allowMultiplePurchases, responseCode: $responseCode")
                    }
                })

        }
    }

    private fun clearHistory() {
        val result: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val skuPurchases = result.purchasesList
        for (purchase in skuPurchases) {
            billingClient.consumeAsync(purchase.purchaseToken,
                ConsumeResponseListener { responseCode, purchaseToken ->
                    if (responseCode == BillingClient.BillingResponse.OK && purchaseToken != null) {
                        println("onPurchases Updated consumeAsync, purchases token removed: $purchaseToken")
                    } else {
                        println("onPurchases some troubles happened: $responseCode")
                    }
                })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.toolbarmenu, menu)
        return true
    }

    /**
     * The account and announcements items open their activities and report the click as handled,
     * while any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_account -> {
                startActivity(
                    Intent(this, AccountActivity::class.java)
                )
                true
            }

            R.id.action_announcements -> {
                startActivity(
                    Intent(this, AnnouncementsActivity::class.java)
                )
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    companion object {
        /**
         * SKUs offered as in-app purchases.
         */
        val skuList = listOf("5k_sats", "25k_sats", "200k_sats")
    }
}
