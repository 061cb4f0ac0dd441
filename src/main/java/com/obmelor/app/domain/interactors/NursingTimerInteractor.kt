/*
 * Declares a per-child flow of a nursing timer that may emit null.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.domain.models.NursingTimer
import kotlinx.coroutines.flow.Flow

interface NursingTimerInteractor {
    fun observeTimer(childId: String): Flow<NursingTimer?>
}
