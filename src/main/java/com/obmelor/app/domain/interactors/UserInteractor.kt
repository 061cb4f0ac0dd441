/*
 * Declares a per-id flow of a user that may emit null.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.domain.models.User
import kotlinx.coroutines.flow.Flow

interface UserInteractor {
    fun observeUser(id: String): Flow<User?>
}
