/*
 * Rasterizes a drawable resource into a square ARGB_8888 bitmap sized to the platform's
 * notification large-icon width, so it can serve as a notification large icon.
 */
package com.obmelor.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

object BitmapConverter {

    @Suppress("MagicNumber")
    fun vectorToNotificationLargeIcon(
        context: Context,
        @DrawableRes drawableId: Int
    ): Bitmap {
        // Throws IllegalStateException naming the resource id when the drawable cannot be loaded,
        // rather than returning an empty bitmap.
        val drawable = checkNotNull(AppCompatResources.getDrawable(context, drawableId)) {
            "Drawable resource $drawableId not found"
        }

        // Get the recommended large icon dimension for notifications
        val dimension = context.resources.getDimensionPixelSize(
            android.R.dimen.notification_large_icon_width
        )

        // The width is reused as the height, so a non-square drawable is stretched to fill the
        // square.
        val bitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A drawable's bounds default to empty, so without this call nothing would be drawn onto
        // the bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }
}
