/*
 * Declares two nullable per-child sleep timer flows: observeTimer and observeActiveTimer.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.domain.models.SleepTimer
import kotlinx.coroutines.flow.Flow

interface SleepInteractor {
    fun observeTimer(childId: String): Flow<SleepTimer?>
    fun observeActiveTimer(childId: String): Flow<SleepTimer?>
}
