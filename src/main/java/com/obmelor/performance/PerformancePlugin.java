/*
 * Cordova plugin answering two JavaScript actions: the milliseconds elapsed since the plugin was
 * initialized, and the device's default time-zone ID; any other action returns false, so Cordova
 * reports it as invalid.
 */
package com.obmelor.performance;

import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PerformancePlugin extends CordovaPlugin {

    private long startTime;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The zero check keeps the first timestamp if initialization runs again.
        if (this.startTime == 0) {
            this.startTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getTimeSinceAppStart".equals(action)) {
            // E.g. initialized at 1000 ms and called at 91000 ms gives 90000.
            int diff = (int) (System.currentTimeMillis() - this.startTime);
            callbackContext.success(diff);
            return true;
        } else if ("getDeviceTimezone".equals(action)) {
            String timezoneId = TimeZone.getDefault().getID();
            callbackContext.success(timezoneId);
            return true;
        }
        return false;
    }
}
