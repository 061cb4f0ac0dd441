/*
 * Carries two nullable Long free-trial values; absent fields stay null.
 */
package com.obmelor.app.data.models

data class SubscriptionDocument(
    val free_trial_time: Long? = null,
    val free_trial_expiration: Long? = null
)
