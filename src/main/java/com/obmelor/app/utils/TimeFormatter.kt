/*
 * Formats epoch milliseconds as a clock time using either an h:mm a or an HH:mm pattern. Both
 * formatters are shared and use the default locale captured when the object first loads.
 */
package com.obmelor.app.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatter {

    private var contentDateFormat12H = SimpleDateFormat("h:mm a", Locale.getDefault())
    private var contentDateFormat24H = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun formatTime(is24TimeFormat: Boolean, timeMs: Long): String {
        val dateTime = Date(timeMs)
        return if (is24TimeFormat) contentDateFormat24H.format(dateTime)
        else contentDateFormat12H.format(dateTime)
    }
}
