/*
 * Holds the app's clock format and notification preferences as an immutable value, and builds
 * starting values from the device.
 */
package com.obmelor.app.domain.models

import android.content.Context
import android.text.format.DateFormat

data class AppSettings(
    val is24TimeFormat: Boolean,
    val isLastFeedNotificationTurnedOn: Boolean,
    val isNursingNotificationTurnedOn: Boolean,
    val isSleepNotificationTurnedOn: Boolean,
    val isSweetSpotNotificationTurnedOn: Boolean
) {
    companion object {
        /**
         * Only the 24-hour flag comes from the system; all four notification toggles start false.
         */
        fun create(context: Context) =
            AppSettings(DateFormat.is24HourFormat(context), false, false, false, false)
    }
}
