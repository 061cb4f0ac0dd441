/*
 * Copies the active and paused flags from a sleep timer document's timer and reads its start and
 * end as epoch milliseconds, using the Unix epoch when either is missing.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.SleepTimerDocument
import com.obmelor.app.domain.models.SleepTimer
import java.time.Instant

class SleepTimerMapperImpl : SleepTimerMapper {

    override fun toDomain(sleepTimerDocument: SleepTimerDocument): SleepTimer {
        val timerDocument = sleepTimerDocument.timer
        return SleepTimer(
            isActive = timerDocument.active,
            isPaused = timerDocument.paused,
            startTime = Instant.ofEpochMilli(timerDocument.timerStartTime ?: 0),
            endTime = Instant.ofEpochMilli(timerDocument.timerEndTime ?: 0)
        )
    }

}
