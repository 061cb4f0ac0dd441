/*
 * Drives a sleep-timer foreground notification from app settings, a feature toggle and each
 * child's timer state. observeEnabled reports whether the notification may be shown, and as a side
 * effect creates or deletes its channel. activate follows the user's children and their timers and
 * starts the foreground service while a timer is active. dispose stops that service. The
 * isServiceRunning flag, shared by activate and dispose, keeps the service from being started
 * again on every emission.
 */
package com.obmelor.app.presentation.services.controllers

import android.content.Context
import android.util.Log
import com.obmelor.app.domain.interactors.AppSettingsInteractor
import com.obmelor.app.domain.interactors.ChildrenInteractor
import com.obmelor.app.domain.interactors.FeatureToggleInteractor
import com.obmelor.app.domain.interactors.SleepInteractor
import com.obmelor.app.domain.interactors.UserInteractor
import com.obmelor.app.domain.models.FeatureName
import com.obmelor.app.presentation.NotificationChannelHandler
import com.obmelor.app.presentation.services.SleepTimerForegroundService
import com.obmelor.app.presentation.ui.AppChannels
import com.obmelor.app.utils.PermissionChecker
import com.obmelor.app.utils.catchWithLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

private const val TAG = "SleepTimerControllerImpl"

class SleepTimerControllerImpl(
    private val context: Context,
    private val permissionChecker: PermissionChecker,
    private val featureToggleInteractor: FeatureToggleInteractor,
    private val appSettingsInteractor: AppSettingsInteractor,
    private val userInteractor: UserInteractor,
    private val sleepInteractor: SleepInteractor,
    private val notificationChannelHandler: NotificationChannelHandler,
    private val childrenInteractor: ChildrenInteractor,
) : LiveNotificationController {
    /**
     * Set to true only after the service start returns without throwing. Cleared when no timer is
     * active or on dispose, so the next active timer starts the service again.
     */
    private var isServiceRunning = false

    override fun observeEnabled(): Flow<Boolean> {
        return appSettingsInteractor.observeAppSettings()
            .distinctUntilChanged()
            .map { appSettings ->
                val isSleepAAVisible = featureToggleInteractor
                    .isFeatureEnabled(featureName = FeatureName.SLEEP_LIVE_ACTIVITY)

                // The channel is created or deleted on every settings emission, so turning the
                // feature off removes the channel even while the user setting stays on.
                if (isSleepAAVisible) {
                    notificationChannelHandler.configureNotifications(AppChannels.sleepTimer)
                } else {
                    notificationChannelHandler.deleteNotificationChannel(
                        id = AppChannels.SLEEP_TIMER_ID
                    )
                }
                // Both must hold: for example, a user setting that is on with the toggle off
                // yields false.
                appSettings.isSleepNotificationTurnedOn && isSleepAAVisible
            }
            .catchWithLog { emit(value = false) }
    }

    override suspend fun activate(userId: String) {
        // collectLatest cancels handling of an older value when a newer one arrives. This call
        // suspends until the flow completes or the calling coroutine is cancelled.
        buildActiveTimerDataFlow(userId = userId).collectLatest { activeTimerData ->
            if (activeTimerData == null) {
                isServiceRunning = false
                // Resetting the flag lets a later active timer start the service again. The
                // already running service is not stopped here.
                return@collectLatest
            }
            // Without notification permission nothing starts and the flag stays false, so the
            // check repeats on the next emission. Once the flag is true, later changes to pause
            // state or child name do not restart the service.
            if (!isServiceRunning && permissionChecker.hasPostNotifications(context = context)) {
                runCatching {
                    SleepTimerForegroundService.start(
                        context = context,
                        userId = userId,
                        childId = activeTimerData.childId,
                        childName = activeTimerData.childName,
                        startMs = activeTimerData.startMs,
                        isPaused = activeTimerData.isPaused,
                        is24TimeFormat = activeTimerData.is24TimeFormat,
                    )

                    // Reached only if start did not throw. On failure the flag stays false, so the
                    // next emission retries.
                    isServiceRunning = true
                }.onFailure { e ->
                    Log.e(TAG, "Service was not started", e)
                }
            }
        }
    }

    override fun dispose() {
        isServiceRunning = false
        // A failure from stop is logged rather than rethrown, so dispose does not throw from it.
        runCatching {
            SleepTimerForegroundService.stop(context)
        }.onFailure { ex ->
            Log.e(TAG, "Service was already stopped", ex)
        }
    }

    /** Emits the data of the first child with an active sleep timer, or null when there is none. */
    private fun buildActiveTimerDataFlow(userId: String): Flow<ActiveTimerData?> {
        // A null user maps to an empty list, so mapNotNull drops nothing here. An empty list then
        // yields a single null.
        return userInteractor.observeUser(userId)
            .mapNotNull { it?.childrenIds ?: emptyList() }
            .distinctUntilChanged()
            .flatMapLatest { childrenIds ->
                if (childrenIds.isEmpty()) return@flatMapLatest flowOf(null)
                val settingsFlow = appSettingsInteractor.observeAppSettings()
                // Each child's profile flow is paired with its timer flow. combine emits nothing
                // until every child's flow has emitted at least once.
                val perChildFlows = childrenIds.map { id ->
                    combine(
                        childrenInteractor.observeChild(id),
                        sleepInteractor.observeActiveTimer(id),
                    ) { child, timer ->
                        Triple(id, child, timer)
                    }
                }.toTypedArray()
                // The first child in childrenIds order whose timer is active wins. For example,
                // with children [a, b] both active, a's data is emitted.
                combine(settingsFlow, combine(*perChildFlows) { it.toList() }) { settings, allData ->
                    val (id, child, timer) = allData.firstOrNull { it.third?.isActive == true }
                        ?: return@combine null
                    // timer!! holds because the match above required a non-null timer with
                    // isActive true. A missing child name becomes an empty string.
                    ActiveTimerData(
                        childId = id,
                        childName = child?.name ?: "",
                        startMs = timer!!.startTime.toEpochMilli(),
                        isPaused = timer.isPaused,
                        is24TimeFormat = settings.is24TimeFormat,
                    )
                }
            }
            .distinctUntilChanged()
    }
}
