/*
 * Derives a user's subscription state from the user record and the in-app purchase status; an
 * active trial or an active purchase gives Active.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.data.repositories.PurchasesRepository
import com.obmelor.app.domain.models.SubscriptionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class SubscriptionInteractorImpl(
    private val userInteractor: UserInteractor,
    private val purchasesRepository: PurchasesRepository,
) : SubscriptionInteractor {

    override fun observeSubscription(userId: String): Flow<SubscriptionState> {
        // combine emits only after both sources have emitted once, then recomputes on each change;
        // distinctUntilChanged skips repeated equal inputs.
        return combine(
            userInteractor.observeUser(userId).distinctUntilChanged(),
            purchasesRepository.observeHasActiveSubscription().distinctUntilChanged(),
        ) { user, iapSubscriptionActive ->
            if (user == null) {
                // A missing user gives NotActive even when a purchase is active.
                SubscriptionState.NotActive
            } else if (user.isTrialActive() || iapSubscriptionActive) {
                SubscriptionState.Active
            } else {
                SubscriptionState.NotActive
            }
        }
    }
}
