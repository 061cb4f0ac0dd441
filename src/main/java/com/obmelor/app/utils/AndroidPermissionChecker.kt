/*
 * Tells whether the app may post notifications, checking the SDK level before the runtime grant.
 */
package com.obmelor.app.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Below API 33 posting needs no runtime permission.
 */
class AndroidPermissionChecker : PermissionChecker {
    /**
     * The || short-circuits, so the permission is only queried from API 33 up.
     */
    override fun hasPostNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
