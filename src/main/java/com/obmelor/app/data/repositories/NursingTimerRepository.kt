/*
 * Declares a stream of one child's nursing timer, which may emit null.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.domain.models.NursingTimer
import kotlinx.coroutines.flow.Flow

interface NursingTimerRepository {
    fun observeTimer(childId: String): Flow<NursingTimer?>
}
