/*
 * Holds a sleep timer's active and paused flags with its start and end instants.
 */
package com.obmelor.app.domain.models

import java.time.Instant

data class SleepTimer(
    val isActive: Boolean,
    val isPaused: Boolean,
    val startTime: Instant,
    val endTime: Instant
)
