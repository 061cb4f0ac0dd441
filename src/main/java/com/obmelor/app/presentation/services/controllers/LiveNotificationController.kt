/*
 * Contract with suspending per-user activation, a Flow of the enabled state, and disposal.
 */
package com.obmelor.app.presentation.services.controllers

import kotlinx.coroutines.flow.Flow

interface LiveNotificationController {
    suspend fun activate(userId: String)
    fun observeEnabled(): Flow<Boolean>
    fun dispose()
}
