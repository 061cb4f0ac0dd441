/*
 * Declares conversion of a stored sleep timer document into SleepTimer.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.SleepTimerDocument
import com.obmelor.app.domain.models.SleepTimer

interface SleepTimerMapper {

    fun toDomain(sleepTimerDocument: SleepTimerDocument): SleepTimer
}
