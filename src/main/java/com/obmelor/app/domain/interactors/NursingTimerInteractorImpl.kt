/*
 * Provides a child's nursing timer by returning the repository flow keyed by the child id, with no
 * filtering or mapping added.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.data.repositories.NursingTimerRepository
import com.obmelor.app.domain.models.NursingTimer
import kotlinx.coroutines.flow.Flow

class NursingTimerInteractorImpl(
    private val repository: NursingTimerRepository,
) : NursingTimerInteractor {
    override fun observeTimer(childId: String): Flow<NursingTimer?> {
        return repository.observeTimer(childId)
    }
}
