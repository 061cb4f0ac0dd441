/*
 * Declares conversion of a feed document's timer into NursingTimer, or null.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.FeedDocument
import com.obmelor.app.domain.models.NursingTimer

interface NursingTimerMapper {

    fun toDomain(feedDocument: FeedDocument): NursingTimer?
}
