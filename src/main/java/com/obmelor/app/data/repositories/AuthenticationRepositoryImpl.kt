/*
 * Turns the Firebase datasource's user stream into domain Authentication values. The current user
 * is put ahead of the stream, each value is mapped, and NotAuthenticated is emitted if the chain
 * fails.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.data.datasources.firebase.FirebaseAuthenticationDatasource
import com.obmelor.app.domain.mappers.AuthenticationMapper
import com.obmelor.app.domain.models.Authentication
import com.obmelor.app.utils.catchWithLog
import com.obmelor.app.utils.onIo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class AuthenticationRepositoryImpl(
  private val datasource: FirebaseAuthenticationDatasource,
  private val mapper: AuthenticationMapper,
) : AuthenticationRepository {

  override fun observeAuthentication(): Flow<Authentication> =
    datasource
      .observeAuthentication()
      // Emit the current user first so collectors get an immediate value
      .onStart { emit(datasource.currentUser) }
      .map(mapper::toDomain)
      .catchWithLog { emit(Authentication.NotAuthenticated) }
      .onIo()
}
