package com.obmelor.receipts;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CordovaReceiptPlugin extends CordovaPlugin implements PurchasesUpdatedListener {

    private static final String TAG = "CordovaReceiptPlugin";

    // Written by the billing callbacks and read by the polling timer's thread.
    private volatile JSONObject receipt;
    private BillingClient billingClient;
    private volatile boolean triedToGetReceipt = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        Log.d(TAG, "Initializing CordovReceiptPlugin...");

        // Initializing the parent plugin
        super.initialize(cordova, webView);

        // Creating the billing client
        billingClient = BillingClient.newBuilder(cordova.getActivity())
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build())
            .setListener(this).build();

        // Starting the billing connection
        startBillingServiceConnection(billingClient);
    }

    @Override
    public void onDestroy() {

        // Ending the connection
        if (billingClient != null) {
            // A client still connecting is closed too, so the service connection is released.
            billingClient.endConnection();
        }

        // Calling the parent class
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray arguments, CallbackContext callback) throws JSONException {

        Log.d(TAG, "Executing " + action + "...");
        
        try {
            if (action.equals("getIso3CountryCode")) {
                getIso3CountryCode(callback);
            } else
            if (action.equals("getReceipt")) {
                getPurchaseToken(callback);
            } else {
                // Unknown actions are reported to the caller as invalid.
                return false;
            }
            return true;
        }
        catch(Exception e){
            // Any exception from an action is reported to the caller and the action is marked as
            // failed.
            callback.error("Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Resolves with the cached receipt. This is the data and signature of the first subscription,
     * null when none was found or the lookup failed, or an empty object if the lookup has not
     * finished.
     */
    private void getPurchaseToken(CallbackContext callback) {

        Log.d(TAG, "Calling getPurchaseToken...");

        // Check if it has already tried to retrieve the token
        if (triedToGetReceipt) {
            sendReceipt(callback);
            return;
        }
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            int count = 0;
            
            @Override
            public void run() {
                // The exact match with 20 is enough to end the wait because cancel stops any
                // further ticks.
                count ++;

                // Stop after 20 polls or once the receipt lookup has finished
                if (count == 20 || triedToGetReceipt) {
                    sendReceipt(callback);
                    timer.cancel();
                }
            }
        };
        // Checks every 100 ms starting at once, so the reply comes by the 20th tick at the latest,
        // about 1.9 seconds later.
        timer.scheduleAtFixedRate(task, 0, 100);
    }

    // success(JSONObject) cannot take null, so a null receipt goes out as a null message.
    private void sendReceipt(CallbackContext callback) {
        if (receipt == null) callback.success((String) null);
        else callback.success(receipt);
    }

    private void getIso3CountryCode(CallbackContext callback) {

        Log.d(TAG, "Calling getIos3CountryCode...");

        // Retrieving the telephony manager
        TelephonyManager mTelephonyMgr = (TelephonyManager) 
                    cordova.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Retrieving the country iso code
        String countryCodeValue = mTelephonyMgr.getSimCountryIso();
        // The country is taken from the SIM first, then the network, then the device locale.
        if (countryCodeValue == null || countryCodeValue.isEmpty()) {
            countryCodeValue = mTelephonyMgr.getNetworkCountryIso();
        }

        // Checking if the country is null or empty
        if (countryCodeValue == null || countryCodeValue.isEmpty()) {
            countryCodeValue = Locale.getDefault().getCountry();
        }

        // Converting the country code to iso 3 code
        Locale loc = new Locale("", countryCodeValue);
        // Throws when the region has no three-letter code, which execute turns into an error
        // callback. For example "us" gives "USA".
        String code = loc.getISO3Country();
        Log.d(TAG, "Returning getIos3CountryCode " + code + "...");

        // Returning the iso 3 country code
        callback.success(code);
    }

    private void startBillingServiceConnection(BillingClient billingClient) {

        // Reset before connecting so callers wait for this lookup instead of reusing an older
        // result.
        receipt = new JSONObject();
        triedToGetReceipt = false;

        // Starting the connection to the billing service
        Log.d(TAG, "Starting billing connection...");
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted, so if setup never finishes every getReceipt call
                // waits the full period and returns the empty object.
                Log.d(TAG, "Billing service disconnected...");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(TAG, "Billing setup finished...");

                // Checking the billing status
                int billingResponseCode = billingResult.getResponseCode();
                Log.d(TAG, "Billing response code: " + billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {

                    // Retrieving the current purchases
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build();
                    // Only subscriptions are queried, not one-time products.
                    billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {

                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                            // Checking the purchases
                            Log.d(TAG, "Purchases size: " + purchases.size());
                            if (!purchases.isEmpty()) {
                                // Any further purchases are ignored.
                                Purchase purchase = purchases.get(0);

                                // Retrieving the receipt
                                try {
                                    receipt.put("data", purchase.getOriginalJson());
                                    receipt.put("signature", purchase.getSignature());
                                    Log.d(TAG, "Retrieve first purchase token");
                                }
                                catch(Exception e) {
                                    Log.d(TAG, "Error: Unable to retrieve receipt: " + e.getMessage());
                                    // Null tells the caller no receipt could be built, even if one
                                    // field was already set.
                                    receipt = null;
                                }
                            }
                            else {
                                receipt = null;
                            }

                            // Setting that we have tried to retrieve the token
                            triedToGetReceipt = true;
                        }
                    });
                }
                else {
                    // A failed setup ends the wait at once with a null receipt.
                    receipt = null;
                    triedToGetReceipt = true;
                }
            }
        });
    }

    /**
     * Required by the listener registered in initialize, and updates here do not change the cached
     * receipt.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }
}
