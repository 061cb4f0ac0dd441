/*
 * Serves sleep timer flows for a child by delegating to the repository; both methods call the same
 * observeTimer, so they emit the same values.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.data.repositories.SleepRepository
import com.obmelor.app.domain.models.SleepTimer
import kotlinx.coroutines.flow.Flow

class SleepInteractorImpl(
    private val repository: SleepRepository,
) : SleepInteractor {
    override fun observeTimer(childId: String): Flow<SleepTimer?> {
        return repository.observeTimer(childId)
    }

    override fun observeActiveTimer(childId: String): Flow<SleepTimer?> {
        return repository.observeTimer(childId)
    }
}
