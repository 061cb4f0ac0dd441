/*
 * Declares a stream of a child's feed that may emit null.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.domain.models.Feed
import kotlinx.coroutines.flow.Flow

interface FeedRepository {
    fun observeFeed(childId: String): Flow<Feed?>
}
