/*
 * Snapshot of a child's running or paused timer and its start time.
 */
package com.obmelor.app.presentation.services.controllers

data class ActiveTimerData(
    val childId: String,
    val childName: String,
    val startMs: Long,
    val isPaused: Boolean,
    val is24TimeFormat: Boolean,
)
