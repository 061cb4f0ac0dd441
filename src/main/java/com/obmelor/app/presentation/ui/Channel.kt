/*
 * Plain description of one notification channel; importance holds a NotificationManager importance
 * level.
 */
package com.obmelor.app.presentation.ui

data class Channel(
    val id: String,
    val name: String,
    val description: String,
    val importance: Int,
)
