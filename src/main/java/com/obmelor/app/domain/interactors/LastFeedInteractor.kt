/*
 * Declares a per-id flow of the last feed that may emit null.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.domain.models.Feed
import kotlinx.coroutines.flow.Flow

interface LastFeedInteractor {
    fun observeLastFeed(id: String): Flow<Feed?>
}
