// Stand-in for RevenueCat's Purchases SDK, a billing service that no registry here serves: only the
// members that the app calls. It answers unpaid: no entitlement is active unless a test's own call
// to setActiveEntitlements makes one so.
package com.revenuecat.purchases

import android.content.Context
import com.revenuecat.purchases.customercenter.CustomerCenterListener
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import java.util.concurrent.ConcurrentHashMap

class Purchases private constructor(private val appUserID: String) {
    @Volatile
    var updatedCustomerInfoListener: UpdatedCustomerInfoListener? = null

    @Volatile
    var customerCenterListener: CustomerCenterListener? = null

    fun removeUpdatedCustomerInfoListener() {
        updatedCustomerInfoListener = null
    }

    internal fun customerInfo() = CustomerInfo(EntitlementInfos(activeEntitlements[appUserID].orEmpty()))

    companion object {
        private val activeEntitlements = ConcurrentHashMap<String, Set<String>>()

        @Volatile
        private var shared: Purchases? = null

        @JvmStatic
        val isConfigured: Boolean
            get() = shared != null

        @JvmStatic
        val sharedInstance: Purchases
            get() = checkNotNull(shared) { "Purchases is not configured" }

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.appUserID.orEmpty()).also { shared = it }

        /** For a test's own call only: the user's active entitlements, told to the listener. */
        fun setActiveEntitlements(appUserID: String, entitlements: Set<String>) {
            activeEntitlements[appUserID] = entitlements
            shared?.takeIf { it.appUserID == appUserID }
                ?.let { purchases -> purchases.updatedCustomerInfoListener?.onReceived(purchases.customerInfo()) }
        }
    }
}

suspend fun Purchases.awaitCustomerInfo(): CustomerInfo = customerInfo()

class PurchasesConfiguration private constructor(internal val appUserID: String?) {
    class Builder(context: Context, apiKey: String) {
        private var appUserID: String? = null
        fun purchasesAreCompletedBy(purchasesAreCompletedBy: PurchasesAreCompletedBy) = this
        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }
        fun build() = PurchasesConfiguration(appUserID)
    }
}

enum class PurchasesAreCompletedBy { REVENUECAT }

class CustomerInfo internal constructor(val entitlements: EntitlementInfos)

/** [active] holds the ids of the active entitlements. */
class EntitlementInfos internal constructor(val active: Set<String>)
