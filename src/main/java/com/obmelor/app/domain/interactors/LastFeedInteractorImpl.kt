/*
 * Serves the last feed by handing the id to the repository's observeFeed and returning that flow
 * unchanged.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.data.repositories.FeedRepository
import com.obmelor.app.domain.models.Feed
import kotlinx.coroutines.flow.Flow

class LastFeedInteractorImpl(
    private val repository: FeedRepository,
) : LastFeedInteractor {
    override fun observeLastFeed(id: String): Flow<Feed?> {
        return repository.observeFeed(id)
    }
}
