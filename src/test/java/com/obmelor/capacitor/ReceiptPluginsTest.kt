/*
 * Checks that the Capacitor ReceiptPlugin and the Cordova CordovaReceiptPlugin give the same
 * answers on a freshly launched activity. A Capacitor answer carries its value in a JSON data
 * object, and a Cordova answer carries it in an argument array, so each check pulls the value out
 * of both shapes.
 */
package com.obmelor.capacitor

import android.content.Context
import android.telephony.TelephonyManager
import com.obmelor.app.MainActivity
import com.obmelor.app.ShadowServiceWorkerController
import com.obmelor.app.callCordova
import com.obmelor.app.callPlugin
import com.obmelor.app.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

/** ReceiptPlugin (Capacitor) and CordovaReceiptPlugin answer alike. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class ReceiptPluginsTest {

    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = launchApp()
    }

    @Test
    fun anUnpaidDeviceGetsANullReceipt() {
        assertTrue(callPlugin(activity, "ReceiptPlugin", "getReceipt").contains("\"data\":{\"receipt\":null}"))
        // The Cordova answer carries the null receipt as its single argument, [null].
        assertTrue(callCordova(activity, "CordovaReceiptPlugin", "getReceipt").contains(",true,1,[null],"))
    }

    @Test
    fun countryComesFromTheSimThenTheNetworkThenTheLocale() {
        val telephony = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        fun answers() = listOf(
            Regex("\"countryCode\":\"(\\w*)\"").find(callPlugin(activity, "ReceiptPlugin", "getIso3CountryCode"))!!.groupValues[1],
            Regex("\\[\"(\\w*)\"]").find(callCordova(activity, "CordovaReceiptPlugin", "getIso3CountryCode"))!!.groupValues[1],
        )
        // Each step blanks the source with the highest priority: SIM "de" gives DEU, then network
        // "fr" gives FRA, then the default locale CANADA gives CAN.
        Locale.setDefault(Locale.CANADA)
        telephony.setSimCountryIso("de")
        telephony.setNetworkCountryIso("fr")
        assertEquals(listOf("DEU", "DEU"), answers())
        telephony.setSimCountryIso("")
        assertEquals(listOf("FRA", "FRA"), answers())
        telephony.setNetworkCountryIso("")
        assertEquals(listOf("CAN", "CAN"), answers())
    }
}
