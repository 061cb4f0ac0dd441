/*
 * Supplies authentication state by returning the repository's flow unchanged, so emissions, errors
 * and threading all come from the repository.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.data.repositories.AuthenticationRepository
import com.obmelor.app.domain.models.Authentication
import kotlinx.coroutines.flow.Flow

class AuthenticationInteractorImpl(
    private val repository: AuthenticationRepository,
) : AuthenticationInteractor {
    override fun observeAuthentication(): Flow<Authentication> {
        return repository.observeAuthentication()
    }
}
