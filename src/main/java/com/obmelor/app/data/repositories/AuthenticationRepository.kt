/*
 * Declares a contract for exposing authentication state as a Flow.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.domain.models.Authentication
import kotlinx.coroutines.flow.Flow

interface AuthenticationRepository {
  fun observeAuthentication(): Flow<Authentication>
}
