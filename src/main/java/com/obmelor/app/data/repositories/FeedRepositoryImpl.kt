/*
 * Streams the feed document stored at FEED_PATH plus the child id from Firestore. Each emission is
 * mapped to a domain Feed through FeedMapper, and the flow is passed through
 * catchReturnNullWithLog and onIo.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.data.datasources.firestore.FirestoreDatasource
import com.obmelor.app.data.models.FeedDocument
import com.obmelor.app.domain.mappers.FeedMapper
import com.obmelor.app.domain.models.Feed
import com.obmelor.app.utils.catchReturnNullWithLog
import com.obmelor.app.utils.onIo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FeedRepositoryImpl(
    private val firestoreDatasource: FirestoreDatasource,
    private val mapper: FeedMapper,
) : FeedRepository {

    private companion object {
        /**
         * The trailing slash lets the child id be appended directly, so child id "abc" gives the
         * document path feed/abc.
         */
        const val FEED_PATH = "feed/"
    }

    override fun observeFeed(childId: String): Flow<Feed?> =
        firestoreDatasource.observeDocument(
            path = "$FEED_PATH$childId",
            type = FeedDocument::class.java,
        ).map(mapper::toDomain).catchReturnNullWithLog().onIo()
}
