/*
 * Contract that reports, as a flow, whether the current user has an active subscription.
 */
package com.obmelor.app.data.repositories

import kotlinx.coroutines.flow.Flow

interface PurchasesRepository {
    fun observeHasActiveSubscription(): Flow<Boolean>
}
