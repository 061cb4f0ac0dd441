/*
 * Declares a per-user flow of subscription state for callers to collect.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.domain.models.SubscriptionState
import kotlinx.coroutines.flow.Flow

interface SubscriptionInteractor {
    fun observeSubscription(userId: String): Flow<SubscriptionState>
}
