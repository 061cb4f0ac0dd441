package com.obmelor.app.domain.models

import java.time.Instant

/**
 * A user.
 * Must have an ID.
 * Optional Childs List, Subscription and Trial information.
 */
data class User(
    val id: String,
    val childrenIds: List<String> = emptyList(),
    val subscription: Subscription? = null,
) {

    /**
     * @return true if the trial period is active.
     * Subscription, trial start/end are required to be set.
     */
    fun isTrialActive(): Boolean {
        val now = Instant.now()
        // A null subscription or date yields null, never false, so the trial is inactive. A now
        // equal to either bound counts as active.
        return subscription?.trialStart?.isAfter(now) == false
                && subscription?.trialEnd?.isBefore(now) == false
    }
}
