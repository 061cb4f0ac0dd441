/*
 * Contract for streaming the child ids linked to one user.
 */
package com.obmelor.app.data.repositories

import kotlinx.coroutines.flow.Flow

interface UserChildrenRepository {
    fun observeChildrenIds(uid: String): Flow<List<String>>
}
