/*
 * Exposes native helpers to the web layer: string key/value storage in one private
 * SharedPreferences file shared by the set, get and remove methods; forwarding of a settings
 * object to SettingsStateProvider, where observers pick up the newest value; and cancelling active
 * notifications except those on skipped channels. Methods that need an argument reject the call
 * when it is missing, before touching storage or services.
 */
package com.obmelor.capacitor.widget.plugin

import android.app.NotificationManager
import android.content.Context
import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject

@CapacitorPlugin(name = "WidgetPlugin")
class CapacitorWidgetPlugin : Plugin() {

    private val deepLinkEventName = "onDeeplinkOpen"
    private var hasDeepLinkListener = false

    @PluginMethod
    fun reloadTimelines(call: PluginCall) {
        val response = JSObject()
        response.put("message", "not implemented")
        call.resolve(response)
    }

    @PluginMethod
    fun scheduleTimelinesReloadInBackground(call: PluginCall) {
        val response = JSObject()
        response.put("message", "not implemented")
        call.resolve(response)
    }

    @PluginMethod
    fun getCurrentConfigurations(call: PluginCall) {
        val response = JSObject()
        response.put("widgets", JSArray())
        call.resolve(response)
    }

    @PluginMethod
    fun setAppGroupValue(call: PluginCall) {
        val key = call.getString("key")
        val value = call.getString("value")
        if (key == null || value == null) {
            call.reject("Can't set value in app group.")
            return
        }
        // All three app-group methods open the same file name in private mode, so a value written
        // here is the one getAppGroupValue reads; apply() updates the in-memory copy at once and
        // writes to disk in the background.
        val prefs = bridge.context.getSharedPreferences("huckleberry_widget_group", Context.MODE_PRIVATE)
        prefs.edit().putString(key, value).apply()
        val response = JSObject()
        response.put("message", "Value for key $key has been set.")
        call.resolve(response)
    }

    @PluginMethod
    fun removeAppGroupValue(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Can't remove value from app group.")
            return
        }
        val prefs = bridge.context.getSharedPreferences("huckleberry_widget_group", Context.MODE_PRIVATE)
        prefs.edit().remove(key).apply()
        val response = JSObject()
        response.put("message", "Value for key $key has been removed.")
        call.resolve(response)
    }

    @PluginMethod
    fun getAppGroupValue(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("There is no string key in getAppGroupValue request.")
            return
        }
        val prefs = bridge.context.getSharedPreferences("huckleberry_widget_group", Context.MODE_PRIVATE)
        // A key that was never set or was removed comes back as null and is sent as JSON null, so
        // the caller can tell it apart from a stored empty string.
        val storedValue = prefs.getString(key, null)
        val response = JSObject()
        if (storedValue == null) {
            response.put("value", JSONObject.NULL)
        } else {
            response.put("value", storedValue)
        }
        call.resolve(response)
    }

    @PluginMethod
    fun handleSettingsDidChange(call: PluginCall) {
        val settings = call.getObject("settings")
        if (settings == null) {
            call.reject("Can't read settings argument")
            return
        }

        try {
            // Rebuilding from the serialized text hands the provider a separate JSONObject rather
            // than the instance owned by the call; a parse or emit failure goes to the catch and
            // rejects.
            val settingsJson = JSONObject(settings.toString())
            SettingsStateProvider.emitState(settingsJson)
            call.resolve()
        } catch (exception: Exception) {
            Log.e("WidgetPlugin", "handleSettingsDidChange failed", exception)
            call.reject("Failed to handle settings change: ${exception.message}")
        }
    }

    @PluginMethod
    fun deeplinkListenersReady(call: PluginCall) {
        hasDeepLinkListener = true
        call.resolve()
    }

    @PluginMethod
    fun cancelNonLiveNotifications(call: PluginCall) {
        Log.d("LocalNotification", "cancelNonLiveNotifications called")
        try {
            // Parsing happens first, so a failure while reading the argument is caught by the
            // outer try and rejects the call without cancelling anything.
            val skipChannels = parseSkipChannels(call.getArray("skipChannels"))

            val ctx = this.bridge.context ?: run {
                call.reject("No application context")
                return
            }
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: run {
                call.reject("No NotificationManager")
                return
            }
            // cancel all active notifications outside the skipped channels
            val active = nm.activeNotifications
            // Each notification gets its own try, so one failed cancel is logged and the loop
            // still cancels the rest before resolving.
            for (sbn in active) {
                try {
                    val channelId = sbn.notification.channelId
                    // Notifications whose channel id is null can never match a skipped channel, so
                    // they are always cancelled.
                    if (channelId != null && skipChannels.contains(channelId)) {
                        continue
                    }
                    // A notification posted with a tag is matched by both tag and id, so the
                    // tagged overload is needed; cancel(id) alone only matches untagged ones.
                    if (sbn.tag != null) nm.cancel(sbn.tag, sbn.id) else nm.cancel(sbn.id)
                } catch (inner: Exception) {
                    // log but continue
                    Log.w("LocalNotification", "Failed to cancel notification tag=${sbn.tag} id=${sbn.id}", inner)
                }
            }

            val response = JSObject()
            response.put("message", "Non Live Notifications cancelled")
            call.resolve(response)
        } catch (e: Exception) {
            Log.e("LocalNotification", "cancelNonLiveNotifications failed", e)
            call.reject("Failed to cancel notifications: ${e.message}")
        }
    }

    private fun parseSkipChannels(argArray: JSArray?): Set<String> {
        // The defaults apply when the argument is absent or every entry is null or blank, e.g.
        // ["", " "] gives the defaults; a non-empty list such as ["a"] replaces them entirely
        // rather than adding to them.
        val defaultSkip = setOf("sleep_timer", "last_feed_v2", "nursing_timer")
        if (argArray == null) return defaultSkip

        val out = mutableSetOf<String>()
        for (i in 0 until argArray.length()) {
            val v = argArray.optString(i, null)
            if (!v.isNullOrBlank()) out.add(v)
        }
        return if (out.isNotEmpty()) out else defaultSkip
    }
}
