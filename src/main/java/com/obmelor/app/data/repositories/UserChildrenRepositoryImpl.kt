/*
 * Streams the child ids linked to a user by querying users_childs for documents whose uid field
 * equals the given uid, then reducing each result list to its cid values.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.data.datasources.firestore.FirestoreDatasource
import com.obmelor.app.data.models.UserChildDocument
import com.obmelor.app.utils.onIo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserChildrenRepositoryImpl(
    private val firestoreDatasource: FirestoreDatasource,
) : UserChildrenRepository {
    override fun observeChildrenIds(uid: String): Flow<List<String>> = firestoreDatasource
        .observeCollectionWithQuery(
            path = USERS_CHILDS_PATH,
            field = FIELD_UID,
            value = uid,
            type = UserChildDocument::class.java,
        )
        .map { documents -> documents.orEmpty().mapNotNull { document -> document?.cid } }
        .onIo()

    private companion object {
        const val USERS_CHILDS_PATH = "users_childs"
        const val FIELD_UID = "uid"
    }
}
