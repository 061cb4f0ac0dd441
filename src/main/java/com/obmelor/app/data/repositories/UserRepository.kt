/*
 * Contract for streaming one user as a nullable domain User.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.domain.models.User
import kotlinx.coroutines.flow.Flow

interface UserRepository {
    fun observeUser(uid: String): Flow<User?>
}
