/*
 * Streams one child's nursing timer. The Firestore document at the feed path is observed, and each
 * snapshot is mapped to the domain model. Any failure is logged and replaced by null, and the work
 * runs on the IO context.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.data.datasources.firestore.FirestoreDatasource
import com.obmelor.app.data.models.FeedDocument
import com.obmelor.app.domain.mappers.NursingTimerMapper
import com.obmelor.app.domain.models.NursingTimer
import com.obmelor.app.utils.catchReturnNullWithLog
import com.obmelor.app.utils.onIo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class NursingTimerRepositoryImpl(
    private val firestoreDatasource: FirestoreDatasource,
    private val mapper: NursingTimerMapper,
) : NursingTimerRepository {
    /**
     * The path is built by plain concatenation, so childId abc observes the document feed/abc.
     */
    override fun observeTimer(childId: String): Flow<NursingTimer?> =
        firestoreDatasource
            .observeDocument(path = "$FEED_PATH$childId", FeedDocument::class.java)
            .map { document -> mapper.toDomain(document) }
            .catchReturnNullWithLog()
            .onIo()

    private companion object {
        @Deprecated("Move this to the Datasource.")
        const val FEED_PATH = "feed/"
    }
}
