package com.obmelor.app.domain.models

/**
 * Sealed, so a when over Active and NotActive needs no else branch.
 */
sealed interface SubscriptionState {
    object Active : SubscriptionState

    /**
     * Subscription is not active.
     */
    object NotActive : SubscriptionState
}
