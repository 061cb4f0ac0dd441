/*
 * Holds active/paused flags, false by default, and nullable start/end times.
 */
package com.obmelor.app.data.models

data class TimerDataDocument(
    val active: Boolean = false,
    val paused: Boolean = false,
    val timerStartTime: Long? = null,
    val timerEndTime: Long? = null
)
