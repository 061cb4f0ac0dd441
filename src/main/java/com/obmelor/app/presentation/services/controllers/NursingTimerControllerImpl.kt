/*
 * Starts and stops the nursing timer foreground service from the user's children, their timers and
 * the app settings. observeEnabled tells whether the live notification should be on, and it
 * creates or deletes the notification channel as a side effect. activate follows the user's
 * children, picks the first active timer that isn't stale, and starts the service when one
 * appears. activate and dispose share isServiceRunning, which decides whether the next non-null
 * timer value triggers another start.
 */
package com.obmelor.app.presentation.services.controllers

import android.content.Context
import android.util.Log
import com.obmelor.app.domain.interactors.AppSettingsInteractor
import com.obmelor.app.domain.interactors.ChildrenInteractor
import com.obmelor.app.domain.interactors.FeatureToggleInteractor
import com.obmelor.app.domain.interactors.NursingTimerInteractor
import com.obmelor.app.domain.interactors.UserInteractor
import com.obmelor.app.domain.models.FeatureName
import com.obmelor.app.presentation.NotificationChannelHandler
import com.obmelor.app.presentation.services.NursingTimerForegroundService
import com.obmelor.app.presentation.ui.AppChannels
import com.obmelor.app.utils.PermissionChecker
import com.obmelor.app.utils.catchWithLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

private const val TAG = "NursingTimerControllerImpl"

class NursingTimerControllerImpl(
    private val context: Context,
    private val permissionChecker: PermissionChecker,
    private val featureToggleInteractor: FeatureToggleInteractor,
    private val appSettingsInteractor: AppSettingsInteractor,
    private val userInteractor: UserInteractor,
    private val nursingTimerInteractor: NursingTimerInteractor,
    private val notificationChannelHandler: NotificationChannelHandler,
    private val childrenInteractor: ChildrenInteractor,
) : LiveNotificationController {

    /**
     * Set only after a start call succeeds, and cleared by a null timer value or by dispose; while
     * it is true, activate won't call start again.
     */
    private var isServiceRunning = false

    /**
     * Re-checks the feature toggle on each distinct settings value, and gives false if the stream
     * fails.
     */
    override fun observeEnabled(): Flow<Boolean> =
        appSettingsInteractor.observeAppSettings()
            .distinctUntilChanged()
            .map { settings ->
                val isFeatureAllowed = featureToggleInteractor.isFeatureEnabled(FeatureName.NURSING_LIVE_ACTIVITY)
                // Keeps the channel in step with the toggle: it is configured while allowed and
                // removed otherwise, whatever the user setting says.
                if (isFeatureAllowed) {
                    notificationChannelHandler.configureNotifications(AppChannels.nursingTimer)
                } else {
                    notificationChannelHandler.deleteNotificationChannel(AppChannels.NURSING_TIMER_ID)
                }
                // Both must hold: the setting on with the toggle off still yields false.
                settings.isNursingNotificationTurnedOn && isFeatureAllowed
            }
            .catchWithLog { emit(false) }

    /**
     * Suspends for as long as the timer data flow runs; collectLatest drops a pending handling
     * when newer data arrives.
     */
    override suspend fun activate(userId: String) {
        buildActiveTimerDataFlow(userId).collectLatest { data ->
            if (data == null) {
                isServiceRunning = false
                return@collectLatest
            }
            // Later non-null values, such as a pause, don't reach start once the service is
            // running, and nothing starts without notification permission.
            if (!isServiceRunning && permissionChecker.hasPostNotifications(context)) {
                try {
                    NursingTimerForegroundService.start(
                        context = context,
                        userId = userId,
                        childId = data.childId,
                        childName = data.childName,
                        startMs = data.startMs,
                        isPaused = data.isPaused,
                        is24TimeFormat = data.is24TimeFormat,
                        activeSide = data.activeSide,
                        lastSide = data.lastSide,
                    )
                    isServiceRunning = true
                } catch (e: Throwable) {
                    Log.e(TAG, "Service was not started", e)
                }
            }
        }
    }

    /**
     * Emits null when there are no children or no active timer; the final distinctUntilChanged
     * drops repeated values.
     */
    private fun buildActiveTimerDataFlow(userId: String): Flow<ActiveNursingTimerData?> =
        userInteractor.observeUser(userId)
            .map { it?.childrenIds ?: emptyList() }
            .distinctUntilChanged()
            .transformLatest { childrenIds ->
                if (childrenIds.isEmpty()) {
                    emit(null)
                    return@transformLatest
                }

                val settingsFlow = appSettingsInteractor.observeAppSettings()

                // One flow per child, pairing the child record with its timer so the chosen timer
                // keeps its child's id and name.
                val timerFlows = childrenIds.map { childId ->
                    combine(
                        childrenInteractor.observeChild(childId),
                        nursingTimerInteractor.observeTimer(childId)
                    ) { child, timer ->
                        Triple(childId, child, timer)
                    }
                }

                emitAll(
                    combine(
                        settingsFlow,
                        combine(timerFlows) { it.toList() }
                    ) { settings, timerList ->
                        val active = timerList.firstOrNull { it.third?.let { timer -> timer.isActive && !timer.isStale() } == true }
                            ?: return@combine null
                        val timer = active.third!!
                        // The feed start time takes precedence and the timer's own start time is
                        // the fallback.
                        val startTime = timer.feedStartTime ?: timer.startTime
                        ActiveNursingTimerData(
                            childId = active.first,
                            childName = active.second?.name ?: "",
                            startMs = startTime.toEpochMilli(),
                            isPaused = timer.isPaused,
                            is24TimeFormat = settings.is24TimeFormat,
                            activeSide = timer.activeSide,
                            lastSide = timer.lastSide,
                            leftDuration = timer.leftDuration,
                            rightDuration = timer.rightDuration,
                        )
                    }
                )
            }
            .distinctUntilChanged()

    /**
     * Clears the flag before stopping, so a later activate can start the service again even if
     * stop throws.
     */
    override fun dispose() {
        isServiceRunning = false
        try {
            NursingTimerForegroundService.stop(context)
        } catch (e: Throwable) {
            Log.e(TAG, "Service was already stopped", e)
        }
    }
}
