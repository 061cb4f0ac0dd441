package com.obmelor.app

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import androidx.startup.InitializationProvider
import com.getcapacitor.MessageHandler
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Runs the main looper until [condition] holds; the app's flows also run on background threads. */
fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Android's part at launch: the startup provider, then MainActivity in the foreground. */
fun launchApp(): MainActivity {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obmelor.app.androidx-startup")
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Robolectric has no ServiceWorkerController; Capacitor's bridge sets its client at start. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** The web app's call of a Capacitor plugin through the bridge; returns the script sent back. */
fun callPlugin(activity: MainActivity, pluginId: String, method: String, options: JSONObject = JSONObject()) =
    postToBridge(activity, JSONObject().put("type", "message").put("pluginId", pluginId).put("methodName", method).put("options", options))

/** The web app's call of a Cordova plugin through Capacitor's Cordova layer. */
fun callCordova(activity: MainActivity, service: String, action: String, args: JSONArray = JSONArray()) =
    postToBridge(activity, JSONObject().put("type", "cordova").put("service", service).put("action", action).put("actionArgs", args.toString()))

private fun postToBridge(activity: MainActivity, message: JSONObject): String {
    val webView = activity.bridge.webView
    val callbackId = "cb${System.nanoTime()}"
    (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.put("callbackId", callbackId).toString())
    var answer: String? = null
    waitUntil { answer = shadowOf(webView).lastEvaluatedJavascript?.takeIf { callbackId in it }; answer != null }
    return answer!!
}
