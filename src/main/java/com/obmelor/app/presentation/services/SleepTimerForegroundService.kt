package com.obmelor.app.presentation.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.google.firebase.firestore.FirebaseFirestore
import com.obmelor.app.R
import com.obmelor.app.data.datasources.firestore.FirestoreDatasource
import com.obmelor.app.data.datasources.firestore.FirestoreDatasourceImpl
import com.obmelor.app.data.datasources.firestore.FirestoreWrapper
import com.obmelor.app.data.repositories.AppSettingsRepository
import com.obmelor.app.data.repositories.AppSettingsRepositoryImpl
import com.obmelor.app.data.repositories.ChildrenRepository
import com.obmelor.app.data.repositories.ChildrenRepositoryImpl
import com.obmelor.app.data.repositories.SleepRepository
import com.obmelor.app.data.repositories.SleepRepositoryImpl
import com.obmelor.app.data.repositories.UserChildrenRepository
import com.obmelor.app.data.repositories.UserChildrenRepositoryImpl
import com.obmelor.app.data.repositories.UserRepository
import com.obmelor.app.data.repositories.UserRepositoryImpl
import com.obmelor.app.domain.interactors.AppSettingsInteractor
import com.obmelor.app.domain.interactors.AppSettingsInteractorImpl
import com.obmelor.app.domain.interactors.ChildrenInteractor
import com.obmelor.app.domain.interactors.ChildrenInteractorImpl
import com.obmelor.app.domain.interactors.SleepInteractor
import com.obmelor.app.domain.interactors.SleepInteractorImpl
import com.obmelor.app.domain.interactors.UserInteractor
import com.obmelor.app.domain.interactors.UserInteractorImpl
import com.obmelor.app.domain.mappers.AppSettingsMapper
import com.obmelor.app.domain.mappers.AppSettingsMapperImpl
import com.obmelor.app.domain.mappers.ChildMapper
import com.obmelor.app.domain.mappers.ChildMapperImpl
import com.obmelor.app.domain.mappers.SleepTimerMapper
import com.obmelor.app.domain.mappers.SleepTimerMapperImpl
import com.obmelor.app.domain.mappers.UserMapper
import com.obmelor.app.domain.mappers.UserMapperImpl
import com.obmelor.app.presentation.models.SleepTimerNotificationContent
import com.obmelor.app.presentation.ui.AppChannels
import com.obmelor.app.presentation.ui.SleepTimerNotificationBuilder
import com.obmelor.app.utils.TimeFormatter

import kotlinx.coroutines.CoroutineScope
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

/**
 * Foreground service that shows sleep timer notifications. One child occupies the "anchor"
 * notification used for the foreground state; additional children get separate stackable
 * notifications.
 */
class SleepTimerForegroundService : Service() {
  companion object {
    private const val TAG = "SleepTimerFgService"
    private const val ACTION_START = "ACTION_START"
    private const val EXTRA_USER_ID = "EXTRA_USER_ID"
    private const val EXTRA_CHILD_ID = "EXTRA_CHILD_ID"
    private const val EXTRA_CHILD_NAME = "EXTRA_CHILD_NAME"
    private const val EXTRA_START_MS = "EXTRA_START_MS"
    private const val EXTRA_IS_PAUSED = "EXTRA_IS_PAUSED"
    private const val EXTRA_IS_24_TIME_FORMAT = "EXTRA_IS_24_TIME_FORMAT"
    private const val ANCHOR_NOTIFICATION_ID = 1524

    private const val SCHEME = "huckleberry"
    private const val PATH = "tabs/home/sleep"

    fun start(
      context: Context,
      userId: String,
      childId: String,
      childName: String,
      startMs: Long,
      isPaused: Boolean,
      is24TimeFormat: Boolean,
    ) {
      val intent = Intent(context, SleepTimerForegroundService::class.java)
      intent.action = ACTION_START
      intent.putExtra(EXTRA_USER_ID, userId)
      intent.putExtra(EXTRA_CHILD_ID, childId)
      intent.putExtra(EXTRA_CHILD_NAME, childName)
      intent.putExtra(EXTRA_START_MS, startMs)
      intent.putExtra(EXTRA_IS_PAUSED, isPaused)
      intent.putExtra(EXTRA_IS_24_TIME_FORMAT, is24TimeFormat)
      // On O and later this uses startForegroundService. onStartCommand therefore calls
      // startForeground on every path, either via the prefetched notification or the minimal one.
      ContextCompat.startForegroundService(context, intent)
    }

    /**
     * stopService triggers onDestroy, which removes the stacked child notifications.
     */
    fun stop(context: Context) {
      context.stopService(Intent(context, SleepTimerForegroundService::class.java))
    }
  }

  private lateinit var sleepInteractor: SleepInteractor
  private lateinit var childrenInteractor: ChildrenInteractor
  private lateinit var appSettingsInteractor: AppSettingsInteractor
  private lateinit var userInteractor: UserInteractor

  /**
   * MainScope runs on the main thread, and onStartCommand and every collector here also run there,
   * so the plain sets and maps below are only touched from the main thread and need no locking.
   */
  private val serviceScope: CoroutineScope = MainScope()
  private var userJob: Job? = null
  private lateinit var notificationManager: NotificationManagerCompat

  private val childrenJobs = mutableMapOf<String, Job>()
  private val activeChildren = mutableSetOf<String>()

  /**
   * Children we've discovered from userJob but haven't yet received a first render for. Keeps the
   * service alive during the startup window before observeChildTimer produces its first signal.
   */
  private val pendingChildren = mutableSetOf<String>()

  /**
   * Debounced job that stops the service after both pendingChildren and activeChildren have been
   * empty for a short grace period.
   */
  private var stopSelfJob: Job? = null

  /**
   * Which child the anchor notification slot is currently showing. Only one child can occupy the
   * anchor at a time; the rest use stackable notifications.
   */
  private var childInMainNotification: String? = null

  /**
   * Latest rendered notification per child, cached so we can promote a child into the anchor slot
   * without waiting for a new emission.
   */
  private val latestNotifByChild = mutableMapOf<String, Notification>()

  override fun onCreate() {
    super.onCreate()
    val db = FirebaseFirestore.getInstance()
    val dataSource: FirestoreDatasource = FirestoreDatasourceImpl(FirestoreWrapper(db))
    val appSettingsMapper: AppSettingsMapper = AppSettingsMapperImpl(applicationContext)
    val childrenMapper: ChildMapper = ChildMapperImpl()
    val sleepMapper: SleepTimerMapper = SleepTimerMapperImpl()
    val userMapper: UserMapper = UserMapperImpl()
    val sleepRepository: SleepRepository = SleepRepositoryImpl(dataSource, sleepMapper)
    val childrenRepository: ChildrenRepository = ChildrenRepositoryImpl(dataSource, childrenMapper)
    val appSettingsRepository: AppSettingsRepository =
      AppSettingsRepositoryImpl(applicationContext, appSettingsMapper)
    val userChildrenRepository: UserChildrenRepository = UserChildrenRepositoryImpl(dataSource)
    val userRepository: UserRepository =
      UserRepositoryImpl(dataSource, userChildrenRepository, userMapper)
    sleepInteractor = SleepInteractorImpl(sleepRepository)
    childrenInteractor = ChildrenInteractorImpl(childrenRepository)
    appSettingsInteractor = AppSettingsInteractorImpl(appSettingsRepository)
    userInteractor = UserInteractorImpl(userRepository)
    notificationManager = NotificationManagerCompat.from(this)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // START_NOT_STICKY: if the OS kills the service, it is not restarted automatically.
    if (intent?.action != ACTION_START) {
      // The service was started with startForegroundService, so it must call startForeground even
      // for an unknown action. Skipping this is treated by the system as a failure to enter the
      // foreground.
      postMinimalNotificationAndStop()
      return START_NOT_STICKY
    }

    val userId = intent.getStringExtra(EXTRA_USER_ID)
    val requestedChildId = intent.getStringExtra(EXTRA_CHILD_ID)
    val childName: String = intent.getStringExtra(EXTRA_CHILD_NAME).orEmpty()

    // A missing start time falls back to now, so the chronometer starts from zero.
    val startMs = intent.getLongExtra(EXTRA_START_MS, System.currentTimeMillis())

    val isPaused = intent.getBooleanExtra(EXTRA_IS_PAUSED, false)

    val is24TimeFormat = intent.getBooleanExtra(EXTRA_IS_24_TIME_FORMAT, false)
    // Invalid intent: post a minimal silent notification to satisfy the foreground
    // requirement, then stop immediately.
    if (userId == null || requestedChildId == null) {
      postMinimalNotificationAndStop()
      return START_NOT_STICKY
    }

    // Show the foreground notification immediately using prefetched data from the intent.
    // Firestore observers will update the notification when data arrives.
    val posted =
      startServiceWithPrefetchedData(
        childId = requestedChildId,
        childName = childName,
        startMs = startMs,
        isPaused = isPaused,
        is24TimeFormat = is24TimeFormat,
      )
    // stopSelf has already run, so no observers are started.
    if (!posted) return START_NOT_STICKY

    // Observe user in background for live updates + children discovery.
    observeUser(userId)
    return START_NOT_STICKY
  }

  /**
   * Posts a foreground notification directly from the prefetched intent data, without waiting for
   * Firestore.
   */
  private fun startServiceWithPrefetchedData(
    childId: String,
    childName: String,
    startMs: Long,
    isPaused: Boolean,
    is24TimeFormat: Boolean,
  ): Boolean {
    val notifBuilder = SleepTimerNotificationBuilder(this)
    val startedAt = TimeFormatter.formatTime(is24TimeFormat, startMs)

    // A paused timer offers "Resume sleep" with the "start" action, and a running one offers "Stop
    // sleep" with "stop". The Render branches follow the same pairing.
    val pi = createTimerIntent(childId, if (isPaused) "start" else "stop")
    val contentState =
      SleepTimerNotificationContent(
        title = "Sleeping since $startedAt",
        description = childName,
        whenStarted = startMs,
        isTimerActive = !isPaused,
        action =
          NotificationCompat.Action(
            null,
            if (isPaused) "Resume sleep" else "Stop sleep",
            pi,
          ),
      )
    val notif = notifBuilder.build(contentState)

    childInMainNotification = childId
    activeChildren.add(childId)
    latestNotifByChild[childId] = notif

    // On Q and later, FOREGROUND_SERVICE_TYPE_MANIFEST uses every type declared for this service
    // in the manifest. Earlier releases take no type, so 0 is passed.
    val fgsTypes =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
      else 0

    try {
      // startForeground can throw, for example when the app is not allowed to start a foreground
      // service from the background on newer releases.
      ServiceCompat.startForeground(this, ANCHOR_NOTIFICATION_ID, notif, fgsTypes)
    } catch (e: Exception) {
      // FGS couldn't be started; stop immediately.
      Log.w(TAG, "Unable to start foreground service, stopping", e)
      stopSelf()
      return false
    }

    return true
  }

  private fun observeUser(userId: String) {
    // Each ACTION_START restarts observation from scratch for the given user.
    userJob?.cancel()
    // Reset all state from any previous observer invocation.
    childrenJobs.values.forEach { it.cancel() }
    childrenJobs.clear()
    // Stacked notifications are no longer tracked after the reset, so they are removed here.
    activeChildren.forEach { notificationManager.cancel(it.hashCode() + SleepTimerNotificationBuilder.ID) }
    activeChildren.clear()
    pendingChildren.clear()
    childInMainNotification = null
    latestNotifByChild.clear()
    cancelScheduledStop()

    userJob =
      userInteractor
        .observeUser(userId)
        .mapNotNull { it?.childrenIds ?: emptyList() }
        .distinctUntilChanged()
        .onEach { childIds ->
          // Start new child observers
          val newIds = childIds.filter { it !in childrenJobs }
          newIds.forEach { childId ->
            // Mark as pending so the service stays up until observeChildTimer produces its
            // first signal (which removes childId from pendingChildren).
            pendingChildren.add(childId)
            childrenJobs[childId] = serviceScope.launch { observeChildTimer(childId) }
          }

          // New ids were just added from childIds, so only ids missing from the latest list are
          // removed here, from every set and from the anchor slot.
          val removedIds = childrenJobs.keys - childIds.toSet()
          removedIds.forEach { childId ->
            childrenJobs.remove(childId)?.cancel()
            pendingChildren.remove(childId)
            activeChildren.remove(childId)
            latestNotifByChild.remove(childId)
            if (childInMainNotification == childId) {
              // Promote another active child, as when the anchor child's timer ends.
              val nextChild = activeChildren.firstOrNull()
              childInMainNotification = nextChild
              nextChild?.let {
                latestNotifByChild[it]?.let { notif -> notificationManager.notify(ANCHOR_NOTIFICATION_ID, notif) }
                notificationManager.cancel(it.hashCode() + SleepTimerNotificationBuilder.ID)
              }
            }
            // Stacked ids are childId.hashCode() + SleepTimerNotificationBuilder.ID, which keeps
            // them apart from ANCHOR_NOTIFICATION_ID. The same formula must stay in step in
            // onDestroy, observeChildTimer and the promotion branch.
            notificationManager.cancel(childId.hashCode() + SleepTimerNotificationBuilder.ID)
          }
          // With no child left to observe (none, or all removed), the service stops.
          if (pendingChildren.isEmpty() && activeChildren.isEmpty()) {
            scheduleStopSelf()
          }
        }
        .launchIn(serviceScope)
  }

  override fun onDestroy() {
    childrenJobs.values.forEach { it.cancel() }
    // Cancelling the scope also cancels userJob and any pending stopSelfJob.
    serviceScope.cancel()
    // Explicitly cancel all child notifications so no orphaned sleep-timer
    // notifications linger after the service stops.
    for (cid in activeChildren) {
      // Only stacked notifications are cancelled here. The anchor is the foreground notification,
      // which the system removes when the service stops.
      notificationManager.cancel(cid.hashCode() + SleepTimerNotificationBuilder.ID)
    }
    super.onDestroy()
  }

  /**
   * The system calls this when a foreground service type reaches its time limit. The service must
   * stop promptly after that.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    super.onTimeout(startId, fgsType)
    Log.w(TAG, "Foreground service timeout reached, stopping service")
    stopSelf()
  }

  /**
   * Schedules a debounced stopSelf() — fires after a short grace period only if pendingChildren AND
   * activeChildren are still empty.
   */
  private fun scheduleStopSelf() {
    stopSelfJob?.cancel()
    stopSelfJob =
      serviceScope.launch {
        delay(500L)
        // Checked again after the delay, because a child may have become pending or active during
        // the 500 ms. A Running or Paused render also cancels this job outright.
        if (pendingChildren.isEmpty() && activeChildren.isEmpty()) {
          stopSelf()
        }
      }
  }

  private fun cancelScheduledStop() {
    stopSelfJob?.cancel()
    stopSelfJob = null
  }

  private fun postMinimalNotificationAndStop() {
    try {
      // Any failure while building or posting this notification is logged, and stopSelf still runs
      // below.
      val notif =
        NotificationCompat.Builder(this, AppChannels.SLEEP_TIMER_ID)
          .setSmallIcon(R.drawable.notification_icon)
          .setSilent(true)
          .setPriority(NotificationCompat.PRIORITY_MIN)
          .build()
      val fgsTypes =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
        else 0
      ServiceCompat.startForeground(this, ANCHOR_NOTIFICATION_ID, notif, fgsTypes)
    } catch (e: Exception) {
      Log.w(TAG, "Failed to post minimal foreground notification", e)
    }
    stopSelf()
  }

  /**
   * Data classes and a data object let distinctUntilChanged compare renders by value. For example,
   * two Running emissions with the same name, start time and format count as one.
   */
  private sealed interface Render {
    data object Inactive : Render

    data class Running(val childName: String, val startMs: Long, val is24TimeFormat: Boolean) :
      Render

    data class Paused(val childName: String, val startMs: Long, val is24TimeFormat: Boolean) :
      Render
  }

  private suspend fun observeChildTimer(childId: String) {
    val notifId = childId.hashCode() + SleepTimerNotificationBuilder.ID
    val notifBuilder = SleepTimerNotificationBuilder(this)

    // These distinctUntilChanged calls keep unchanged upstream re-emissions from re-running
    // combine.
    val childFlow = childrenInteractor.observeChild(childId).distinctUntilChanged()
    val settingsFlow = appSettingsInteractor.observeAppSettings().distinctUntilChanged()
    val timerFlow = sleepInteractor.observeTimer(childId).distinctUntilChanged()

    // combine emits nothing until all three flows have emitted once. Until then the child stays in
    // pendingChildren, which keeps the scheduled stop from firing.
    combine(childFlow, settingsFlow, timerFlow) { child, settings, timer ->
        when {
          // A missing child renders Inactive even if its timer is still active.
          child == null -> Render.Inactive
          // Check isActive() before isPaused() so an inactive timer never renders as paused.
          timer != null && timer.isActive ->
            if (timer.isPaused)
              Render.Paused(
                childName = child.name,
                startMs = timer.startTime.toEpochMilli(),
                is24TimeFormat = settings.is24TimeFormat,
              )
            else
              Render.Running(
                childName = child.name,
                startMs = timer.startTime.toEpochMilli(),
                is24TimeFormat = settings.is24TimeFormat,
              )
          else -> Render.Inactive
        }
      }
      .distinctUntilChanged()
      .collectLatest { render ->
        when (render) {
          is Render.Running -> {
            pendingChildren.remove(childId)
            activeChildren.add(childId)
            cancelScheduledStop()
            val pi = createTimerIntent(childId, "stop")
            val startedAt = TimeFormatter.formatTime(render.is24TimeFormat, render.startMs)
            val contentState =
              SleepTimerNotificationContent(
                title = "Sleeping since $startedAt",
                description = render.childName,
                whenStarted = render.startMs,
                isTimerActive = true,
                action =
                  NotificationCompat.Action(
                    null,
                    "Stop sleep",
                    pi,
                  ),
              )
            val notif = notifBuilder.build(contentState)
            latestNotifByChild[childId] = notif

            // The child takes the anchor when the slot is free or already its own. Otherwise it
            // posts under its stacked id, so a single ANCHOR_NOTIFICATION_ID post never shows two
            // children.
            val anchor = childInMainNotification
            if (anchor != null && anchor != childId) {
              notificationManager.notify(notifId, notif)
            } else {
              childInMainNotification = childId
              notificationManager.notify(ANCHOR_NOTIFICATION_ID, notif)
            }
          }
          is Render.Paused -> {
            pendingChildren.remove(childId)
            activeChildren.add(childId)
            cancelScheduledStop()
            val pi = createTimerIntent(childId, "start")
            val startedAt = TimeFormatter.formatTime(render.is24TimeFormat, render.startMs)
            val contentState =
              SleepTimerNotificationContent(
                title = "Sleeping since $startedAt",
                description = render.childName,
                whenStarted = render.startMs,
                isTimerActive = false,
                action =
                  NotificationCompat.Action(
                    null,
                    "Resume sleep",
                    pi,
                  ),
              )
            val notif = notifBuilder.build(contentState)
            latestNotifByChild[childId] = notif

            val anchor = childInMainNotification
            if (anchor != null && anchor != childId) {
              notificationManager.notify(notifId, notif)
            } else {
              childInMainNotification = childId
              notificationManager.notify(ANCHOR_NOTIFICATION_ID, notif)
            }
          }
          Render.Inactive -> {
            pendingChildren.remove(childId)
            activeChildren.remove(childId)
            latestNotifByChild.remove(childId)
            if (childInMainNotification == childId) {
              // This child was in the anchor slot. Promote another active child if any.
              val nextChild = activeChildren.firstOrNull()
              // Only a child with a cached notification can be promoted. Without one, the slot is
              // freed and the next child to render claims it.
              val nextNotif = nextChild?.let { latestNotifByChild[it] }
              if (nextChild != null && nextNotif != null) {
                notificationManager.notify(ANCHOR_NOTIFICATION_ID, nextNotif)
                childInMainNotification = nextChild
                // The promoted child now shows in the anchor, so its stacked copy is removed to
                // avoid a duplicate.
                notificationManager.cancel(nextChild.hashCode() + SleepTimerNotificationBuilder.ID)
              } else {
                // With no other active child, the anchor keeps showing this child's last
                // notification until the scheduled stop takes the service down.
                childInMainNotification = null
              }
            } else {
              notificationManager.cancel(notifId)
            }
            // Stop the service 500ms after all children/pending are gone.
            if (pendingChildren.isEmpty() && activeChildren.isEmpty()) {
              scheduleStopSelf()
            }
          }
        }
      }
  }

  /** Builds a PendingIntent for the sleep timer action. */
  private fun createTimerIntent(childId: String, action: String): PendingIntent {
    val uri =
      Uri.parse(
        "$SCHEME:///$PATH::clickTimerButton" +
          "?cid=${childId}&source=SleepLiveActivity"
      )
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // CLEAR_TOP brings an existing instance of the target activity forward instead of stacking
    // another copy on top of it.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. FLAG_UPDATE_CURRENT
    // replaces the data of an existing PendingIntent with the same request code.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // Include the action in the requestCode so same-child start/stop slots are distinct
    // PendingIntents.
    val requestCode = childId.hashCode() xor action.hashCode()
    return PendingIntent.getActivity(this, requestCode, intent, flags)
  }
}
