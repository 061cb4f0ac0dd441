package com.obmelor.app.domain.models

import java.time.Instant

/**
 * A subscription. Optional trial start/end dates.
 */
data class Subscription(
    val trialStart: Instant? = null,
    val trialEnd: Instant? = null
)
