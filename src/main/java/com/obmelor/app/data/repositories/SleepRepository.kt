/*
 * Contract for observing a child's sleep timer as a flow of nullable values.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.domain.models.SleepTimer
import kotlinx.coroutines.flow.Flow

interface SleepRepository {
    fun observeTimer(childId: String): Flow<SleepTimer?>
}
