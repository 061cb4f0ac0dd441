/*
 * Bridges Cordova JavaScript actions to native code: execute dispatches on the action name, passes
 * a settings object to SettingsStateProvider, and cancels active notifications outside protected
 * channels. The settings and notification paths report their result through the CallbackContext.
 * parseSkipChannels supplies the channel filter and falls back to DEFAULT_SKIP_CHANNELS.
 */
package com.obmelor.cordova.widget.plugin

import android.app.NotificationManager
import android.content.Context
import android.util.Log

import com.obmelor.capacitor.widget.plugin.SettingsStateProvider

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.json.JSONArray

class CordovaWidgetPlugin : CordovaPlugin() {

    /**
     * A true result marks the action as handled; unknown names reach else and return false.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        return when (action) {
            "getCurrentConfigurations" -> {
                return true
            }

            "reloadTimelines" -> {
                true
            }

            "removeAppGroupValue" -> {
                true
            }

            "setAppGroupValue" -> {
                false
            }

            "getAppGroupValue" -> {
                true
            }

            "scheduleTimelinesReloadInBackground" -> {
                return false
            }
            "handleSettingsDidChange" -> {
                return handleSettingsDidChange(args, callbackContext)
            }

            "cancelNonLiveNotifications" -> {
                cancelNonLiveNotifications(args, callbackContext)
                true
            }
            else -> false
        }
    }

    override fun initialize(cordova: CordovaInterface, webView: CordovaWebView) {
        super.initialize(cordova, webView)
    }

    /**
     * optJSONObject returns null when args[0] is missing or is not an object, which sends an error
     * and returns false.
     */
    private fun handleSettingsDidChange(args: JSONArray, callbackContext: CallbackContext): Boolean {
        val settings = args.optJSONObject(0)
        if (settings == null) {
            return false.also {
                callbackContext.error("Can't read arg[0]!")
            }
        } else {
            SettingsStateProvider.emitState(settings)
            callbackContext.success()
            return true
        }
    }
    /**
     * A null array, or one with only blank entries, falls back to the defaults, so an empty list
     * cannot remove the protection; e.g. ["", "alarms", "alarms"] gives {"alarms"}, while ["", "
     * "] gives {"sleep_timer"}.
     */
    private fun parseSkipChannels(argArray: JSONArray?): Set<String> {
        if (argArray == null) return DEFAULT_SKIP_CHANNELS
        val out = linkedSetOf<String>()
        for (i in 0 until argArray.length()) {
            val ch = argArray.optString(i, null)
            if (!ch.isNullOrBlank()) out.add(ch)
        }
        return if (out.isEmpty()) DEFAULT_SKIP_CHANNELS else out
    }

    private fun cancelNonLiveNotifications(args: JSONArray, callbackContext: CallbackContext) {
        try {
            val skipChannels = parseSkipChannels(args.optJSONArray(0))
            // The early return sends the error without reaching the outer catch.
            val ctx = cordova?.activity?.applicationContext ?: run {
                callbackContext.error("No application context"); return
            }
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: run { callbackContext.error("No NotificationManager"); return }

            val active = nm.activeNotifications
            for (sbn in active) {
                try {
                    val n = sbn.notification
                    val channelId = n.channelId

                    // Не трогаем уведомления из исключённых каналов
                    if (channelId != null && skipChannels.contains(channelId)) {
                        continue
                    }

                    // Жёсткая отмена
                    if (sbn.tag != null) {
                        // A tagged notification is only matched by its tag and id together;
                        // cancel(id) alone targets the untagged one.
                        nm.cancel(sbn.tag, sbn.id)
                    } else {
                        nm.cancel(sbn.id)
                    }
                } catch (e: Exception) {
                    // One failed cancel is logged and skipped, so success is still reported
                    // afterwards.
                    Log.w("LocalNotification", "Failed to cancel notification tag=${sbn.tag} id=${sbn.id}", e)
                }
            }
            callbackContext.success("Non Live Notifications cancelled")
        } catch (t: Exception) {
            Log.e("LocalNotification", "cancelNonLiveNotifications failed", t)
            callbackContext.error("Failed to cancel notifications: ${t.message}")
        }
    }
    companion object {
        // Каналы, которые нельзя чистить
        private val DEFAULT_SKIP_CHANNELS = setOf("sleep_timer")
    }
}
