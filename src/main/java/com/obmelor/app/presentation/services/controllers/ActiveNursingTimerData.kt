/*
 * Snapshot of a child's running or paused nursing timer, with left and right durations and an
 * active and a last side that may each be null.
 */
package com.obmelor.app.presentation.services.controllers

import com.obmelor.app.domain.models.NursingTimer

data class ActiveNursingTimerData(
    val childId: String,
    val childName: String,
    val startMs: Long,
    val isPaused: Boolean,
    val is24TimeFormat: Boolean,
    val activeSide: NursingTimer.Side?,
    val lastSide: NursingTimer.Side?,
    val leftDuration: Long,
    val rightDuration: Long,
)
