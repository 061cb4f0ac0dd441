/*
 * Configures the RevenueCat Purchases SDK for one user at construction. It exposes, as a flow,
 * whether that user holds any active entitlement. The flow waits for configuration, sends the
 * current customer info, then keeps sending on SDK updates and customer-center restores until the
 * collector cancels.
 */
package com.obmelor.app.data.repositories

import android.content.Context
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesAreCompletedBy
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.awaitCustomerInfo
import com.revenuecat.purchases.customercenter.CustomerCenterListener
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.obmelor.app.utils.onIo
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withTimeout

class PurchasesRepositoryImpl(context: Context, userId: String) : PurchasesRepository {

    /**
     * This runs on every construction, so each new instance calls configure again with its own
     * user id.
     */
    init {
        Purchases.configure(
            PurchasesConfiguration.Builder(context, "REVENUECAT_API_KEY")
                .purchasesAreCompletedBy(PurchasesAreCompletedBy.REVENUECAT)
                .appUserID(userId)
                .build()
        )
    }

    override fun observeHasActiveSubscription(): Flow<Boolean> = callbackFlow {
        val purchases = waitUntilConfigured()

        fun emit(info: CustomerInfo?) {
            // Null info or an empty active map both give false, and any single active entitlement
            // gives true.
            val active = !info?.entitlements?.active.isNullOrEmpty()
            trySend(active)
        }

        // The current state is sent before the listeners are attached, so collectors get a value
        // without waiting for a change.
        emit(purchases.awaitCustomerInfo())

        purchases.updatedCustomerInfoListener = UpdatedCustomerInfoListener { info ->
            emit(info)
        }

        purchases.customerCenterListener = object : CustomerCenterListener {
            override fun onRestoreCompleted(customerInfo: CustomerInfo) {
                emit(customerInfo)
            }
        }

        // Clearing both listeners when the flow closes stops later SDK callbacks from reaching it.
        awaitClose {
            purchases.removeUpdatedCustomerInfoListener()
            purchases.customerCenterListener = null
        }
    }.onIo()

    // Polls with exponential backoff (capped at 30 s) until Purchases is configured.
    private suspend fun waitUntilConfigured(): Purchases {
        // The whole wait is bounded by withTimeout, which throws after 60,000 ms if configuration
        // never happens.
        return withTimeout(TIMEOUT_MIN) {
            if (Purchases.isConfigured) Purchases.sharedInstance
            var backoff = 200L
            while (!Purchases.isConfigured) {
                delay(backoff)
                // The delays run 200, 400 and 800 ms, and so on; the eighth doubling would give
                // 51,200 ms, so it is held at 30,000.
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
            Purchases.sharedInstance
        }
    }

    private companion object {
        @Deprecated("Internal use only.")
        const val TIMEOUT_MIN = 60_000L
    }
}
