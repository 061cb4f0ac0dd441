/*
 * Declares a flow of authentication state for callers to collect and react to.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.domain.models.Authentication
import kotlinx.coroutines.flow.Flow

interface AuthenticationInteractor {
    fun observeAuthentication(): Flow<Authentication>
}
