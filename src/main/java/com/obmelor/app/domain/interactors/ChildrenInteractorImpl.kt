/*
 * Looks up a child by handing the id to the repository and returning its flow directly, null
 * emissions included.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.data.repositories.ChildrenRepository
import com.obmelor.app.domain.models.Child
import kotlinx.coroutines.flow.Flow

class ChildrenInteractorImpl(
    private val repository: ChildrenRepository,
) : ChildrenInteractor {
    override fun observeChild(id: String): Flow<Child?> {
        return repository.observeChild(id)
    }
}
