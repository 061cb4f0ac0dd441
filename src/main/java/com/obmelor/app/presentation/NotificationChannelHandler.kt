/*
 * Registers notification channels with the system and deletes them by id, using one
 * NotificationManagerCompat taken from the given context. New channels are built silent, with
 * their sound set to null.
 */
package com.obmelor.app.presentation

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.obmelor.app.presentation.ui.Channel

class NotificationChannelHandler(context: Context) {

    private val nm = NotificationManagerCompat.from(context)

    /**
     * A channel whose id is already registered is skipped, so a changed name, importance or
     * description is not applied to it.
     */
    fun configureNotifications(vararg channels: Channel) {
        for (channel in channels) {
            // Create them once
            if (nm.getNotificationChannel(channel.id) == null) {
                val notificationChannel =
                    NotificationChannelCompat.Builder(channel.id, channel.importance)
                        .setName(channel.name)
                        .setDescription(channel.description)
                        .setSound(null, null)
                        .build()

                nm.createNotificationChannel(notificationChannel)
            }
        }
    }

    fun deleteNotificationChannel(id: String) {
        nm.deleteNotificationChannel(id)
    }
}
