/*
 * Serves a user by id by returning the repository's flow unchanged; its null emissions feed the
 * NotActive case in SubscriptionInteractorImpl.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.data.repositories.UserRepository
import com.obmelor.app.domain.models.User
import kotlinx.coroutines.flow.Flow

class UserInteractorImpl(
    private val repository: UserRepository,
) : UserInteractor {
    override fun observeUser(id: String): Flow<User?> {
        return repository.observeUser(id)
    }
}
