/*
 * Builds a NursingTimer from the timer part of a feed document and returns null when that part is
 * absent.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.FeedDocument
import com.obmelor.app.domain.models.NursingTimer
import java.time.Instant

class NursingTimerMapperImpl : NursingTimerMapper {

    override fun toDomain(feedDocument: FeedDocument): NursingTimer? {
        return feedDocument.timer?.let { timer ->
            NursingTimer(
                isActive = timer.active,
                isPaused = timer.paused,
                startTime = Instant.ofEpochSecond(timer.timerStartTime ?: 0),
                endTime = Instant.ofEpochSecond(timer.timerEndTime ?: 0),
                activeSide = timer.activeSide?.toSide(),
                lastSide = timer.lastSide?.toSide(),
                leftDuration = timer.leftDuration ?: 0,
                rightDuration = timer.rightDuration ?: 0,
                feedStartTime = timer.feedStartTime?.let { Instant.ofEpochSecond(it) },
            )
        }
    }

    private fun String.toSide(): NursingTimer.Side? {
        // Exact, case-sensitive match; any other text gives null.
        return when(this) {
            "left" -> NursingTimer.Side.LEFT
            "right" -> NursingTimer.Side.RIGHT
            else -> null
        }
    }

}
