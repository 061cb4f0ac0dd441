/*
 * Keeps a foreground service running while any of a user's children has an active nursing timer,
 * with one notification per such child. A start request carries timer data the caller already has,
 * so a notification is posted at once. The service then watches the user's list of child ids and
 * runs one observer per child. Each observer combines the child, app settings and timer flows into
 * a Running, Paused or Inactive render. One child holds the foreground notification id and the
 * others get their own ids. The shared sets, all changed on the main thread, decide when the
 * service stops itself.
 */
package com.obmelor.app.presentation.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.google.firebase.firestore.FirebaseFirestore
import com.obmelor.app.R
import com.obmelor.app.data.datasources.firestore.FirestoreDatasourceImpl
import com.obmelor.app.data.datasources.firestore.FirestoreWrapper
import com.obmelor.app.data.repositories.AppSettingsRepositoryImpl
import com.obmelor.app.data.repositories.ChildrenRepositoryImpl
import com.obmelor.app.data.repositories.NursingTimerRepositoryImpl
import com.obmelor.app.data.repositories.UserChildrenRepositoryImpl
import com.obmelor.app.data.repositories.UserRepositoryImpl
import com.obmelor.app.domain.interactors.AppSettingsInteractor
import com.obmelor.app.domain.interactors.AppSettingsInteractorImpl
import com.obmelor.app.domain.interactors.ChildrenInteractor
import com.obmelor.app.domain.interactors.ChildrenInteractorImpl
import com.obmelor.app.domain.interactors.NursingTimerInteractor
import com.obmelor.app.domain.interactors.NursingTimerInteractorImpl
import com.obmelor.app.domain.interactors.UserInteractor
import com.obmelor.app.domain.interactors.UserInteractorImpl
import com.obmelor.app.domain.mappers.AppSettingsMapper
import com.obmelor.app.domain.mappers.AppSettingsMapperImpl
import com.obmelor.app.domain.mappers.ChildMapperImpl
import com.obmelor.app.domain.mappers.NursingTimerMapperImpl
import com.obmelor.app.domain.mappers.UserMapperImpl
import com.obmelor.app.domain.models.NursingTimer
import com.obmelor.app.presentation.models.NursingTimerNotificationContent
import com.obmelor.app.presentation.ui.AppChannels
import com.obmelor.app.presentation.ui.NursingTimerNotificationBuilder
import com.obmelor.app.utils.TimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach

class NursingTimerForegroundService : Service() {

    /**
     * Set in onCreate, like the other lateinit fields below, so nothing may touch them before
     * onCreate runs.
     */
    private lateinit var nursingTimerInteractor: NursingTimerInteractor
    private lateinit var childrenInteractor: ChildrenInteractor
    private lateinit var appSettingsInteractor: AppSettingsInteractor
    private lateinit var userInteractor: UserInteractor
    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * MainScope runs on the main thread, as do the Service callbacks, so the maps and sets below
     * are only ever changed from one thread and need no locking. onDestroy cancels it.
     */
    private val serviceScope = MainScope()

    /**
     * The one observer of the user's child list; observeUser replaces it.
     */
    private var userJob: Job? = null
    /**
     * One observer job per child id; its keys are the children currently watched, and are compared
     * with each new id list to find added and removed children.
     */
    private val childrenJobs = mutableMapOf<String, Job>()
    /**
     * Children whose latest render is Running or Paused. mutableSetOf keeps insertion order, so
     * firstOrNull() picks the earliest child added that is still active.
     */
    private val activeChildren = mutableSetOf<String>()
    /**
     * Children whose observer is launched but has not rendered yet; they keep a stop from being
     * scheduled until the first render arrives.
     */
    private val pendingChildren = mutableSetOf<String>()
    /**
     * The child whose notification occupies the foreground slot
     * (NursingTimerNotificationBuilder.ANCHOR_NOTIFICATION_ID); every other running or paused child
     * gets its own id from hashCode() + NursingTimerNotificationBuilder.ID.
     */
    private var childInMainNotification: String? = null
    /**
     * Last notification built for each active child, reposted under the anchor id when that child
     * is moved into the foreground slot, so nothing has to be rebuilt.
     */
    private val latestNotifByChild = mutableMapOf<String, Notification>()
    /**
     * Pending delayed stop; every Running or Paused render cancels it.
     */
    private var stopSelfJob: Job? = null

    /**
     * Maps a side to the method segment of the deep link; createTimerIntent looks up a null side
     * as RIGHT.
     */
    private val deeplinkMethods = mapOf(
        NursingTimer.Side.LEFT to "clickLeftTimer",
        NursingTimer.Side.RIGHT to "clickRightTimer"
    )

    override fun onCreate() {
        super.onCreate()
        // Dependencies are built by hand once per service instance: each interactor sits on a
        // repository over the same Firestore data source, except app settings, which reads through
        // the application context.
        val firestore = FirestoreDatasourceImpl(FirestoreWrapper(FirebaseFirestore.getInstance()))
        val appSettingsMapper: AppSettingsMapper = AppSettingsMapperImpl(applicationContext)
        val childrenMapper = ChildMapperImpl()
        val nursingTimerMapper = NursingTimerMapperImpl()
        val userMapper = UserMapperImpl()
        val nursingTimerRepository = NursingTimerRepositoryImpl(firestore, nursingTimerMapper)
        val childrenRepository = ChildrenRepositoryImpl(firestore, childrenMapper)
        val appSettingsRepository = AppSettingsRepositoryImpl(applicationContext, appSettingsMapper)
        val userChildrenRepository = UserChildrenRepositoryImpl(firestore)
        val userRepository = UserRepositoryImpl(
            firestoreDataSource = firestore,
            userChildrenRepository = userChildrenRepository,
            mapper = userMapper
        )
        nursingTimerInteractor = NursingTimerInteractorImpl(nursingTimerRepository)
        childrenInteractor = ChildrenInteractorImpl(childrenRepository)
        appSettingsInteractor = AppSettingsInteractorImpl(appSettingsRepository)
        userInteractor = UserInteractorImpl(userRepository)
        notificationManager = NotificationManagerCompat.from(this)
    }

    /**
     * Every branch reaches startForeground, either with a real notification or a minimal one.
     * START_NOT_STICKY means the system does not recreate the service on its own after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val userId = intent.getStringExtra(EXTRA_USER_ID)
                val childId = intent.getStringExtra(EXTRA_CHILD_ID)
                // Missing extras fall back to an empty name, the current time as start, and not
                // paused and 12-hour format.
                val childName = intent.getStringExtra(EXTRA_CHILD_NAME) ?: ""
                val startMs = intent.getLongExtra(EXTRA_START_MS, System.currentTimeMillis())
                val isPaused = intent.getBooleanExtra(EXTRA_IS_PAUSED, false)
                val is24TimeFormat = intent.getBooleanExtra(EXTRA_IS_24_TIME_FORMAT, false)
                // A missing or unknown side name becomes null instead of throwing, so the
                // notification is built without a side.
                val activeSide = intent.getStringExtra(EXTRA_ACTIVE_SIDE)?.let {
                    runCatching { NursingTimer.Side.valueOf(it) }.getOrNull()
                }
                val lastSide = intent.getStringExtra(EXTRA_LAST_SIDE)?.let {
                    runCatching { NursingTimer.Side.valueOf(it) }.getOrNull()
                }

                if (userId != null && childId != null) {
                    startServiceWithPrefetchedData(
                        childId = childId,
                        childName = childName,
                        startMs = startMs,
                        isPaused = isPaused,
                        is24TimeFormat = is24TimeFormat,
                        activeSide = activeSide,
                        lastSide = lastSide
                    )
                    // observeUser clears the state just set by startServiceWithPrefetchedData. The
                    // anchor notification stays as posted until some child observer renders and,
                    // finding the slot free, claims it.
                    observeUser(userId)
                } else {
                    // Even a malformed start must call startForeground after
                    // startForegroundService; the service then stops.
                    postMinimalNotificationAndStop()
                }
            }

            else -> postMinimalNotificationAndStop()
        }
        return START_NOT_STICKY
    }

    /**
     * Builds the first notification only from the intent's values, with no Firestore read, so
     * startForeground is called right away.
     */
    private fun startServiceWithPrefetchedData(
        childId: String,
        childName: String,
        startMs: Long,
        isPaused: Boolean,
        is24TimeFormat: Boolean,
        activeSide: NursingTimer.Side?,
        lastSide: NursingTimer.Side?
    ) {
        val notificationBuilder = NursingTimerNotificationBuilder(this)
        // A paused timer resumes on its last side, so both the action and the text use lastSide; a
        // running one uses activeSide.
        val targetSide = if (isPaused) lastSide else activeSide
        val pendingIntent = createTimerIntent(childId, targetSide)

        val notification = notificationBuilder.build(
            content = NursingTimerNotificationContent(
                title = buildNotificationTitle(is24TimeFormat, startMs),
                description = buildNotificationDescription(childName, targetSide),
                whenStarted = startMs,
                isTimerActive = !isPaused,
                action = NotificationCompat.Action(
                    null,
                    if (isPaused) "Resume nursing" else "Stop nursing",
                    pendingIntent
                )
            ),
            isSilent = false,
        )
        childInMainNotification = childId
        activeChildren.add(childId)
        latestNotifByChild[childId] = notification
        // From Android Q on, the types declared in the manifest are used; older versions take no
        // type argument, so 0 is passed.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
        } else {
            0
        }
        ServiceCompat.startForeground(
            this,
            NursingTimerNotificationBuilder.ANCHOR_NOTIFICATION_ID,
            notification,
            serviceType
        )
    }

    /**
     * Restarts all observation for userId, dropping every child observer and notification id
     * tracked so far, so repeated ACTION_START requests never double up observers.
     */
    private fun observeUser(userId: String) {
        userJob?.cancel()
        childrenJobs.values.forEach { it.cancel() }
        childrenJobs.clear()
        // Separate notifications are no longer tracked after the reset, so they are removed here.
        activeChildren.forEach { notificationManager.cancel(it.hashCode() + NursingTimerNotificationBuilder.ID) }
        activeChildren.clear()
        pendingChildren.clear()
        childInMainNotification = null
        latestNotifByChild.clear()
        cancelScheduledStop()

        // The elvis makes mapNotNull keep every value: a null user maps to an empty list, which
        // removes every child and schedules a stop. distinctUntilChanged skips repeats of an
        // identical id list.
        userJob =
            userInteractor.observeUser(userId).mapNotNull { it?.childrenIds ?: emptyList() }.distinctUntilChanged().onEach { childrenIds ->
                    val newChildren = childrenIds.filter { !childrenJobs.containsKey(it) }

                    newChildren.forEach { id ->
                        pendingChildren.add(id)
                        // The child becomes pending before its observer starts, so a stop check
                        // made before its first render still sees it.
                        childrenJobs[id] = serviceScope.launch { observeChildTimer(id) }
                    }

                    // Children that left the user's list: their observer is cancelled, they leave
                    // every set and the foreground slot, and their separate notification is removed.
                    val removedChildren = childrenJobs.keys - childrenIds.toSet()

                    removedChildren.forEach { id ->
                        childrenJobs.remove(id)?.cancel()
                        pendingChildren.remove(id)
                        activeChildren.remove(id)
                        latestNotifByChild.remove(id)
                        if (childInMainNotification == id) {
                            // Another active child moves into the foreground slot, as when the
                            // foreground child's timer ends.
                            val nextChildId = activeChildren.firstOrNull()
                            childInMainNotification = nextChildId
                            nextChildId?.let {
                                latestNotifByChild[it]?.let { notification -> notificationManager.notify(NursingTimerNotificationBuilder.ANCHOR_NOTIFICATION_ID, notification) }
                                notificationManager.cancel(it.hashCode() + NursingTimerNotificationBuilder.ID)
                            }
                        }
                        // The removed child's separate notification is cancelled in every case;
                        // when it held the foreground slot and no child replaces it, the anchor
                        // notification stays as it was.
                        val notificationId = id.hashCode() + NursingTimerNotificationBuilder.ID
                        notificationManager.cancel(notificationId)
                    }
                    // With no child left to observe (none, or all removed), the service stops.
                    if (pendingChildren.isEmpty() && activeChildren.isEmpty()) {
                        scheduleStopSelf()
                    }
                }
                .launchIn(serviceScope)
    }

    /**
     * Child jobs are cancelled first, then the whole scope, which also ends userJob and any
     * pending stop. Separate notifications of children still active are removed.
     */
    override fun onDestroy() {
        childrenJobs.values.forEach { it.cancel() }
        serviceScope.cancel()
        activeChildren.forEach { childId ->
            val notificationId = childId.hashCode() + NursingTimerNotificationBuilder.ID
            notificationManager.cancel(notificationId)
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called by the system when the time limit of a time-limited foreground service type runs out;
     * the service stops itself.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        Log.w(TAG, "Foreground service timeout reached, stopping service")
        stopSelf()
    }

    /**
     * Waits 500 ms and checks both sets again, so a child that turns pending or active in that
     * window keeps the service running. A Running or Paused render also cancels the job outright.
     */
    private fun scheduleStopSelf() {
        stopSelfJob?.cancel()
        stopSelfJob = serviceScope.launch {
            delay(500)
            if (pendingChildren.isEmpty() && activeChildren.isEmpty()) {
                stopSelf()
            }
        }
    }

    /**
     * Called on every Running or Paused render and on each observeUser reset.
     */
    private fun cancelScheduledStop() {
        stopSelfJob?.cancel()
        stopSelfJob = null
    }

    /**
     * Posts a silent, lowest-priority notification on the anchor id only to meet the
     * startForeground requirement, then stops.
     */
    private fun postMinimalNotificationAndStop() {
        try {
            val silentNotification = NotificationCompat.Builder(this, AppChannels.NURSING_TIMER_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
            val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
            } else {
                0
            }
            ServiceCompat.startForeground(
                this,
                NursingTimerNotificationBuilder.ANCHOR_NOTIFICATION_ID,
                silentNotification,
                serviceType,
            )
        } catch (e: Exception) {
            // A failed startForeground is only logged, so stopSelf below still runs.
            Log.w(TAG, "Failed to post minimal foreground notification", e)
        }
        stopSelf()
    }

    /**
     * Runs until its job is cancelled, launched per child by observeUser. It turns the child,
     * settings and timer flows into one Render and moves the child between the pending and active
     * sets, the foreground slot and its separate id.
     */
    suspend fun observeChildTimer(childId: String) {
        // Notification id for this child when it is not shown in the foreground notification
        val notificationId = childId.hashCode() + NursingTimerNotificationBuilder.ID
        val builder = NursingTimerNotificationBuilder(this)
        // combine emits only once each of the three flows has emitted, so the child stays in
        // pendingChildren until all three have a value.
        combine(
            childrenInteractor.observeChild(childId).distinctUntilChanged(),
            appSettingsInteractor.observeAppSettings().distinctUntilChanged(),
            nursingTimerInteractor.observeTimer(childId).distinctUntilChanged()
        ) { child, appSettings, timer ->
            when {
                // A missing child, a missing timer, an inactive timer or a stale one all give
                // Inactive; only an active, fresh timer renders Running or Paused.
                child == null -> Render.Inactive
                timer != null && timer.isActive -> when {
                    timer.isStale() -> Render.Inactive
                    timer.isPaused -> Render.Paused(
                        childName = child.name,
                        feedStartMs = (timer.feedStartTime ?: timer.startTime).toEpochMilli(),
                        is24TimeFormat = appSettings.is24TimeFormat,
                        lastSide = timer.lastSide
                    )

                    else -> Render.Running(
                        childName = child.name,
                        feedStartMs = (timer.feedStartTime ?: timer.startTime).toEpochMilli(),
                        is24TimeFormat = appSettings.is24TimeFormat,
                        activeSide = timer.activeSide,
                        lastSide = timer.lastSide
                    )
                }

                else -> Render.Inactive
            }
        }
            .distinctUntilChanged()
            .collectLatest { render ->
                when (render) {
                    is Render.Running -> {
                        // The first Running render moves the child from pending to active and
                        // cancels any scheduled stop.
                        pendingChildren.remove(childId)
                        activeChildren.add(childId)
                        cancelScheduledStop()
                        val pendingIntent = createTimerIntent(childId, render.activeSide)

                        val notification = builder.build(
                            NursingTimerNotificationContent(
                                title = buildNotificationTitle(render.is24TimeFormat, render.feedStartMs),
                                description = buildNotificationDescription(render.childName, render.activeSide),
                                whenStarted = render.feedStartMs,
                                isTimerActive = true,
                                action = NotificationCompat.Action(
                                    null,
                                    "Stop nursing",
                                    pendingIntent
                                )
                            )
                        )

                        latestNotifByChild[childId] = notification
                        // The child takes the foreground slot when it is free or already its own;
                        // otherwise it is shown under its separate id.
                        if (
                            childInMainNotification == null || childInMainNotification == childId
                        ) {
                            childInMainNotification = childId
                            notificationManager.notify(
                                NursingTimerNotificationBuilder.ANCHOR_NOTIFICATION_ID,
                                notification
                            )
                        } else {
                            notificationManager.notify(
                                notificationId,
                                notification
                            )
                        }
                    }

                    is Render.Paused -> {
                        // Same flow as Running, but the action resumes on lastSide and the
                        // notification is built with isTimerActive false.
                        pendingChildren.remove(childId)
                        activeChildren.add(childId)
                        cancelScheduledStop()
                        val pendingIntent = createTimerIntent(childId, render.lastSide)

                        val notification = builder.build(
                            NursingTimerNotificationContent(
                                title = buildNotificationTitle(render.is24TimeFormat, render.feedStartMs),
                                description = buildNotificationDescription(render.childName, render.lastSide),
                                whenStarted = render.feedStartMs,
                                isTimerActive = false,
                                action = NotificationCompat.Action(
                                    null,
                                    "Resume nursing",
                                    pendingIntent
                                )
                            )
                        )

                        latestNotifByChild[childId] = notification
                        if (
                            childInMainNotification == null || childInMainNotification == childId
                        ) {
                            childInMainNotification = childId
                            notificationManager.notify(
                                NursingTimerNotificationBuilder.ANCHOR_NOTIFICATION_ID,
                                notification
                            )
                        } else {
                            notificationManager.notify(
                                notificationId,
                                notification
                            )
                        }
                    }

                    Render.Inactive -> {
                        // The child leaves both sets and its saved notification is dropped before
                        // a successor is picked, so it cannot pick itself.
                        pendingChildren.remove(childId)
                        activeChildren.remove(childId)
                        latestNotifByChild.remove(childId)
                        // When the foreground child ends, the next active child is moved into the
                        // foreground slot and its separate notification is cancelled, so it is not
                        // shown twice.
                        if (childInMainNotification == childId) {
                            val nextChildId = activeChildren.firstOrNull()
                            val nextNotification =
                                nextChildId?.let { latestNotifByChild[it] }
                            // Promotion needs a saved notification for the next child; without one
                            // the slot is freed.
                            if (nextChildId != null && nextNotification != null) {
                                notificationManager.notify(
                                    NursingTimerNotificationBuilder.ANCHOR_NOTIFICATION_ID,
                                    nextNotification
                                )
                                childInMainNotification = nextChildId
                                notificationManager.cancel(
                                    nextChildId.hashCode() + NursingTimerNotificationBuilder.ID
                                )
                            } else {
                                // No other child is active, so the slot is freed; the foreground
                                // notification stays until another child claims it or the service
                                // stops.
                                childInMainNotification = null
                            }
                        } else {
                            // A child outside the slot only has its separate notification to
                            // remove.
                            notificationManager.cancel(notificationId)
                        }
                        if (pendingChildren.isEmpty() && activeChildren.isEmpty()) {
                            scheduleStopSelf()
                        }
                    }
                }
            }
    }

    private fun createTimerIntent(childId: String, side: NursingTimer.Side?): PendingIntent {
        val deeplinkUri =
            buildString {
                append("$SCHEME:///$PATH::setTabToNursing::")
                append(deeplinkMethods[side ?: NursingTimer.Side.RIGHT])
                append("?cid=")
                append(childId)
                append("&activity=nursing")
            }
                .toUri()
        val intent =
            Intent(Intent.ACTION_VIEW, deeplinkUri).apply {
                // CLEAR_TOP reuses an existing instance of the target activity and closes
                // activities above it in the task.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        // The child id's hash is the request code, so each child has its own PendingIntent;
        // FLAG_UPDATE_CURRENT updates a match in place.
        return PendingIntent.getActivity(
            this,
            childId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The time text comes from TimeFormatter with the user's 12/24-hour setting and the feed start
     * time.
     */
    private fun buildNotificationTitle(is24TimeFormat: Boolean, feedStartMs: Long): String {
        val formattedTime = TimeFormatter.formatTime(is24TimeFormat, feedStartMs)
        return "Nursing since $formattedTime"
    }

    /**
     * Example: side LEFT and name "Mia" give "Left side\nMia". A null side only logs a warning, so
     * the result is "\nMia".
     */
    private fun buildNotificationDescription(
        childName: String,
        side: NursingTimer.Side?
    ): String {
        return buildString {
            when (side) {
                NursingTimer.Side.LEFT -> append("Left side")
                NursingTimer.Side.RIGHT -> append("Right side")
                null -> Log.w(TAG, "Side is null")
            }
            appendLine()
            append(childName)
        }
    }

    /**
     * What one child's notification should show; equality between values decides whether it is
     * posted again.
     */
    private sealed interface Render {
        data class Running(
            val childName: String,
            val feedStartMs: Long,
            val is24TimeFormat: Boolean,
            val activeSide: NursingTimer.Side?,
            val lastSide: NursingTimer.Side?
        ) : Render

        data class Paused(
            val childName: String,
            val feedStartMs: Long,
            val is24TimeFormat: Boolean,
            val lastSide: NursingTimer.Side?
        ) : Render

        /**
         * Covers a missing child, no active timer and a stale timer alike.
         */
        data object Inactive : Render
    }

    companion object {
        private const val TAG = "NursingTimerFgService"
        private const val ACTION_START = "ACTION_START"
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val EXTRA_CHILD_ID = "EXTRA_CHILD_ID"
        private const val EXTRA_CHILD_NAME = "EXTRA_CHILD_NAME"
        private const val EXTRA_START_MS = "EXTRA_START_MS"
        private const val EXTRA_IS_PAUSED = "EXTRA_IS_PAUSED"
        private const val EXTRA_IS_24_TIME_FORMAT = "EXTRA_IS_24_TIME_FORMAT"
        private const val EXTRA_ACTIVE_SIDE = "EXTRA_ACTIVE_SIDE"
        private const val EXTRA_LAST_SIDE = "EXTRA_LAST_SIDE"
        private const val SCHEME = "huckleberry"
        private const val PATH = "tabs/home/feed"
        // Only show the foreground notification if the timer started less than two hours ago.
        private const val MAX_DURATION_MS = 2 * 60 * 60 * 1000L

        /**
         * Example: a start three hours ago gives durationMs 10,800,000 ≥ 7,200,000, so the service
         * is not started. A start time in the future gives a negative duration and passes.
         */
        fun start(
            context: Context,
            userId: String,
            childId: String,
            childName: String,
            startMs: Long,
            isPaused: Boolean,
            is24TimeFormat: Boolean,
            activeSide: NursingTimer.Side?,
            lastSide: NursingTimer.Side?
        ) {
            val durationMs = System.currentTimeMillis() - startMs
            if (durationMs >= MAX_DURATION_MS) {
                Log.i(TAG, "Timer is stale (>= 2 hours), not starting service")
                return
            }
            val intent = Intent(context, NursingTimerForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_CHILD_ID, childId)
                putExtra(EXTRA_CHILD_NAME, childName)
                putExtra(EXTRA_START_MS, startMs)
                putExtra(EXTRA_IS_PAUSED, isPaused)
                putExtra(EXTRA_IS_24_TIME_FORMAT, is24TimeFormat)
                // Sides travel as enum names and are read back with valueOf in onStartCommand;
                // null is sent as a missing extra.
                putExtra(EXTRA_ACTIVE_SIDE, activeSide?.name)
                putExtra(EXTRA_LAST_SIDE, lastSide?.name)
            }
            // startForegroundService obliges the service to call startForeground soon, which every
            // path of onStartCommand does.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * stopService leads to onDestroy, which removes the separate notifications of children
         * still active.
         */
        fun stop(context: Context) {
            val intent = Intent(context, NursingTimerForegroundService::class.java)
            context.stopService(intent)
        }
    }
}
