/*
 * Streams one child's sleep timer by watching a single Firestore document, mapping each emitted
 * SleepTimerDocument through SleepTimerMapper, then passing the flow through
 * catchReturnNullWithLog and onIo.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.data.datasources.firestore.FirestoreDatasource
import com.obmelor.app.data.models.SleepTimerDocument
import com.obmelor.app.domain.mappers.SleepTimerMapper
import com.obmelor.app.domain.models.SleepTimer
import com.obmelor.app.utils.catchReturnNullWithLog
import com.obmelor.app.utils.onIo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SleepRepositoryImpl(
    private val firestoreDatasource: FirestoreDatasource,
    private val mapper: SleepTimerMapper,
) : SleepRepository {
    /**
     * The document path is SLEEP_PATH followed by the id, so childId "c1" watches "sleep/c1".
     */
    override fun observeTimer(childId: String): Flow<SleepTimer?> = firestoreDatasource
        .observeDocument(
            path = "$SLEEP_PATH$childId",
            type = SleepTimerDocument::class.java,
        ).map { document -> mapper.toDomain(document) }
        .catchReturnNullWithLog()
        .onIo()

    private companion object {
        // The trailing slash lets the id be appended directly.
        const val SLEEP_PATH = "sleep/"
    }
}
