package com.obmelor.capacitor.receipt

import android.telephony.TelephonyManager
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

/**
 * Registered with Capacitor as "ReceiptPlugin". This class is also the BillingClient purchase
 * listener, because the builder needs one before build().
 */
@CapacitorPlugin(name = "ReceiptPlugin")
class CapacitorReceiptPlugin : Plugin(), PurchasesUpdatedListener {
    /**
     * Set in load(). Every other member reads it, so no plugin method can run before load() has
     * finished.
     */
    private lateinit var billingClient: BillingClient

    override fun load() {
        super.load()
        Log.d(TAG, "Initializing CapacitorReceiptPlugin...")

        // Initialize BillingClient of Google Play
        billingClient = BillingClient.newBuilder(this.context)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener(this)
            .build()

        // Initiate a connection with Google Play
        startBillingServiceConnection()
    }

    // Close the BillingClient connection when the plugin is destroyed
    override fun handleOnDestroy() {
        // Ended too while the connection is still coming up, so the service connection is released.
        billingClient.endConnection()
        super.handleOnDestroy()
    }

    /**
     * Never rejects. "receipt" is either a JSON string holding "data" and "signature", or JSON
     * null.
     */
    @PluginMethod
    fun getReceipt(call: PluginCall) {
        Log.d(TAG, "Calling getReceipt...")
        
        // Ensure that the BillingClient connection is ready before trying to get the receipt
        if (!billingClient.isReady) {
            Log.d(TAG, "Billing client not ready, waiting for connection...")
            // Wait for the connection to be ready
            waitForBillingClientAndQuery(call)
            return
        }

        queryAndResolvePurchases(call)
    }

    /**
     * Checks isReady every 100 ms, starting at once. After 20 failed checks (about 2 seconds) it
     * resolves with a null receipt. It does not open a new connection; it only waits for the one
     * started in load(). Each call gets its own Timer thread, and the query is started from that
     * thread.
     */
    private fun waitForBillingClientAndQuery(call: PluginCall) {
        // Wait for the billing client to be ready - try checking periodically
        val timer = Timer()
        val checkInterval = 100L // milliseconds
        val maxAttempts = 20 // 2 seconds total
        var attemptCount = 0

        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                attemptCount++

                if (billingClient.isReady) {
                    timer.cancel()
                    queryAndResolvePurchases(call)
                } else if (attemptCount >= maxAttempts) {
                    timer.cancel()
                    Log.d(TAG, "Billing client connection timeout")
                    val response = JSObject()
                    response.put("receipt", JSONObject.NULL)
                    call.resolve(response)
                }
            }
        }, 0, checkInterval)
    }

    private fun queryAndResolvePurchases(call: PluginCall) {
        // Query the active purchases (subscriptions) over Google Play
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        // The response code is only logged. A failed query that returns an empty list takes the
        // same history path as a user with no subscription.
        billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
            Log.d(TAG, "queryPurchasesAsync - Response code: ${billingResult.responseCode}, Purchases size: ${purchases.size}")

            // When several subscriptions are active, only the first is returned.
            if (purchases.isNotEmpty()) {
                // User has an active subscription
                val purchase = purchases[0]
                resolvePurchase(call, purchase)
            } else {
                // No active subscription - check if user has had a subscription in the past
                Log.d(TAG, "No active purchases, checking purchase history...")
                queryPurchaseHistoryAndResolve(call)
            }
        }
    }

    /**
     * A past record produces a receipt in the same shape as an active purchase, so the format
     * alone does not tell an expired subscription from a live one.
     */
    private fun queryPurchaseHistoryAndResolve(call: PluginCall) {
        // Query the purchase history for subscriptions
        val queryHistoryParams = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClient.queryPurchaseHistoryAsync(queryHistoryParams) { billingResult, purchaseHistoryRecords ->
            Log.d(TAG, "queryPurchaseHistoryAsync - Response code: ${billingResult.responseCode}, Records size: ${purchaseHistoryRecords?.size ?: 0}")

            val response = JSObject()

            // A null record list is treated the same as an empty history.
            if (purchaseHistoryRecords != null && purchaseHistoryRecords.isNotEmpty()) {
                // User has had a subscription in the past - return the first record
                val historyRecord = purchaseHistoryRecords[0]
                try {
                    val receiptObject = JSONObject().apply {
                        put("data", historyRecord.originalJson)
                        put("signature", historyRecord.signature)
                    }

                    Log.d(TAG, "getReceipt - Retrieved from history: $receiptObject")
                    // The receipt is sent as a serialized JSON string, not a nested object, so the
                    // caller must parse it.
                    response.put("receipt", receiptObject.toString())
                } catch (ex: Exception) {
                    Log.d(TAG, "getReceipt - Error parsing history record: ${ex.message}")
                    response.put("receipt", JSONObject.NULL)
                }
            } else {
                // User has never had a subscription
                Log.d(TAG, "getReceipt - No purchases found in history either")
                response.put("receipt", JSONObject.NULL)
            }

            call.resolve(response)
        }
    }

    private fun resolvePurchase(call: PluginCall, purchase: Purchase) {
        val response = JSObject()

        try {
            val receiptObject = JSONObject().apply {
                put("data", purchase.originalJson)
                put("signature", purchase.signature)
            }

            Log.d(TAG, "getReceipt - Retrieved active purchase: $receiptObject")
            response.put("receipt", receiptObject.toString())
        } catch (ex: Exception) {
            Log.d(TAG, "getReceipt - Error: ${ex.message}")
            response.put("receipt", JSONObject.NULL)
        }

        call.resolve(response)
    }

    @PluginMethod
    fun getIso3CountryCode(call: PluginCall) {
        Log.d(TAG, "Calling getIso3CountryCode...")
        
        // Get the country code using multiple methods for best results if it's empty
        var countryCode: String? = null

        // Try to get country code from SIM card
        val telephonyManager = context.getSystemService(android.content.Context.TELEPHONY_SERVICE) as TelephonyManager
        if (!telephonyManager.simCountryIso.isNullOrEmpty()) {
            countryCode = telephonyManager.simCountryIso
        }
        
        // If SIM card country code is not available, try to get it from network
        if (countryCode.isNullOrEmpty()) {
            countryCode = telephonyManager.networkCountryIso
        }
        
        // If network country code is not available, try to get it from the device's locale
        if (countryCode.isNullOrEmpty()) {
            countryCode = Locale.getDefault().country
        }
        
        // Convert the ISO 2 country code to ISO 3
        var iso3CountryCode = ""
        // isO3Country throws for a two-letter code with no three-letter mapping, and the empty
        // default is then returned.
        try {
            val locale = Locale("", countryCode ?: "")
            iso3CountryCode = locale.isO3Country
        } catch (ex: Exception) {
            // Skip exception
        }
        Log.d(TAG, "Returning getIso3CountryCode: $iso3CountryCode")
        val response = JSObject().apply {
            put("countryCode", iso3CountryCode)
        }
        call.resolve(response)
    }

    /**
     * The result is only logged and there is no reconnect. After a failed setup or a disconnect,
     * isReady stays false and every getReceipt takes the 2-second wait before resolving null.
     */
    private fun startBillingServiceConnection() {
        Log.d(TAG, "Starting billing connection...")
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(TAG, "Billing setup finished with response code: ${billingResult.responseCode}")
            }
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected...")
            }
        })
    }

    /**
     * No billing flow is launched here, so there are no purchase updates to handle.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Callback method to implement the PurchasesUpdatedListener interface implementation
    }

    companion object {
        private const val TAG = "CapacitorReceiptPlugin"
    }
}
