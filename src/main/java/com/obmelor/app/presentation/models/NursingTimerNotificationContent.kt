/*
 * Bundles the title, description, start time, active flag and action for a nursing timer
 * notification.
 */
package com.obmelor.app.presentation.models

import androidx.core.app.NotificationCompat

data class NursingTimerNotificationContent(
    val title: String,
    val description: String,
    val whenStarted: Long,
    val isTimerActive: Boolean,
    val action: NotificationCompat.Action
)
