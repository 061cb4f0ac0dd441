/*
 * Holds timer state (flags, timestamps, sides and per-side durations), with a default on every
 * field so Firestore can build it from sparse documents.
 */
package com.obmelor.app.data.models

data class FeedTimerDataDocument(
    val active: Boolean = false,
    val paused: Boolean = false,
    val timerStartTime: Long? = null,
    val timerEndTime: Long? = null,
    val activeSide: String? = null,
    val lastSide: String? = null,
    val leftDuration: Long? = null,
    val rightDuration: Long? = null,
    val feedStartTime: Long? = null
)
