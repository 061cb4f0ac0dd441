/*
 * Holds nursing timer state with per-side durations, and reports whether a feed has reached the
 * two-hour limit.
 */
package com.obmelor.app.domain.models

import java.time.Duration
import java.time.Instant

data class NursingTimer(
    val isActive: Boolean,
    val isPaused: Boolean,
    val startTime: Instant,
    val endTime: Instant,
    val activeSide: Side?,
    val lastSide: Side?,
    val leftDuration: Long,
    val rightDuration: Long,
    val feedStartTime: Instant?
) {
    enum class Side { LEFT, RIGHT }

    fun isStale(): Boolean {
        // Counts from feedStartTime, or from startTime when it is null; 7200 elapsed seconds
        // already counts as stale.
        val elapsed = Duration.between(feedStartTime ?: startTime, Instant.now()).seconds
        return elapsed >= MAX_DURATION_SECONDS
    }

    companion object {
        const val MAX_DURATION_SECONDS = 7200L // 2 hours
    }
}
