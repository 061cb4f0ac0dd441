package com.obmelor.app

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import androidx.startup.InitializationProvider
import com.amplitude.experiment.Experiment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.getcapacitor.MessageHandler
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Runs the main looper until [condition] holds; the app's flows also run on background threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Android's part at launch: the startup provider, then MainActivity in the foreground. */
fun launchApp(): MainActivity = startApp().get()

/** As [launchApp], with the controller that moves MainActivity to the background and back. */
fun startApp(): ActivityController<MainActivity> {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obmelor.app.androidx-startup")
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
    return Robolectric.buildActivity(MainActivity::class.java).setup()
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

/**
 * The other side's part of a session: the web app's settings and user document, the flag
 * service's flags; then the user signs in. Notifications are allowed, as a user would.
 */
fun signIn(activity: MainActivity, uid: String, settings: JSONObject, vararg flags: String) {
    shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    callPlugin(activity, "WidgetPlugin", "handleSettingsDidChange", JSONObject().put("settings", settings))
    flags.forEach { Experiment.serveFlag(uid, it, "on") }
    FirebaseFirestore.getInstance().document("users/$uid").set(mapOf("firstname" to "Ada"))
    FirebaseAuth.getInstance().switchUser(uid)
}

/** The web app's documents for a child of [uid]. */
fun addChild(uid: String, cid: String, name: String) {
    FirebaseFirestore.getInstance().document("users_childs/${uid}_$cid").set(mapOf("uid" to uid, "cid" to cid))
    FirebaseFirestore.getInstance().document("childs/$cid").set(mapOf("childsName" to name))
}
