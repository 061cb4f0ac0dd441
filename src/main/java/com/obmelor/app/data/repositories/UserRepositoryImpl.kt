/*
 * Builds a live User by joining the user's own Firestore document with the linked child ids from
 * UserChildrenRepository, mapping both through UserMapper.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.data.datasources.firestore.FirestoreDatasource
import com.obmelor.app.data.models.UserDocument
import com.obmelor.app.domain.mappers.UserMapper
import com.obmelor.app.domain.models.User
import com.obmelor.app.utils.catchReturnNullWithLog
import com.obmelor.app.utils.onIo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class UserRepositoryImpl(
    private val firestoreDataSource: FirestoreDatasource,
    private val userChildrenRepository: UserChildrenRepository,
    private val mapper: UserMapper,
) : UserRepository {
    /**
     * combine emits only after both sources have emitted once, then re-maps on each new value from
     * either, so a change to the children list rebuilds the User.
     */
    override fun observeUser(uid: String): Flow<User?> = combine(
        firestoreDataSource.observeDocument(
            path = "$USERS_PATH$uid",
            type = UserDocument::class.java,
        ),
        userChildrenRepository.observeChildrenIds(uid),
    ) { userDocument, childrenIds ->
        mapper.toDomain(userDocument, childrenIds)
    }
        .catchReturnNullWithLog()
        .onIo()

    private companion object {
        const val USERS_PATH = "users/"
    }
}
