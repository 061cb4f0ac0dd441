/*
 * Streams a single child record from Firestore, keyed by child id. Each emitted ChildDocument is
 * converted to the domain Child through ChildMapper, and the resulting flow is passed through
 * catchReturnNullWithLog and onIo.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.data.datasources.firestore.FirestoreDatasource
import com.obmelor.app.data.models.ChildDocument
import com.obmelor.app.domain.mappers.ChildMapper
import com.obmelor.app.domain.models.Child
import com.obmelor.app.utils.catchReturnNullWithLog
import com.obmelor.app.utils.onIo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ChildrenRepositoryImpl(
    private val firestoreDatasource: FirestoreDatasource,
    private val mapper: ChildMapper
) : ChildrenRepository {

    private companion object {
        /**
         * The trailing slash lets the child id be appended directly to form the document path, so
         * child id "abc" gives childs/abc.
         */
        const val CHILDREN_PATH = "childs/"
    }

    override fun observeChild(childId: String): Flow<Child?> = firestoreDatasource.observeDocument(
        path = "$CHILDREN_PATH$childId",
        type = ChildDocument::class.java,
    ).map(mapper::toDomain).catchReturnNullWithLog().onIo()
}
