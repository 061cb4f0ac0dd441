/*
 * Declares conversion of a stored feed document into the Feed model.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.FeedDocument
import com.obmelor.app.domain.models.Feed

interface FeedMapper {

    fun toDomain(document: FeedDocument): Feed
}
