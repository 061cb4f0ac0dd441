package com.obmelor.app.utils

import android.content.Context

/**
 * Callers get the notification-permission result only through this contract.
 */
interface PermissionChecker {
    /** Return True if granted */
    fun hasPostNotifications(context: Context): Boolean
}
