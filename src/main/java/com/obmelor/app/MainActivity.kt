package com.obmelor.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.obmelor.capacitor.receipt.CapacitorReceiptPlugin
import com.obmelor.capacitor.widget.plugin.CapacitorWidgetPlugin

/**
 * Hosts the web app; its plugins are registered before the bridge starts in super.onCreate.
 */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(CapacitorWidgetPlugin::class.java)
        registerPlugin(CapacitorReceiptPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
