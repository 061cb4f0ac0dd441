/*
 * Keeps one notification per child showing that child's latest bottle or nursing feed, for up to
 * 24 hours after it started. observeEnabled combines the user's app setting with a feature toggle
 * and sets up or deletes the notification channel to match. activate follows the user's list of
 * children and merges one observeLastFed flow per child, then posts or cancels notifications. All
 * these notifications share LastFedNotificationBuilder.ID and are told apart by the child id used
 * as the tag, which is what lets cancelNotification remove some children's notifications while
 * keeping others.
 */
package com.obmelor.app.presentation.services.controllers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obmelor.app.R
import com.obmelor.app.domain.interactors.AppSettingsInteractor
import com.obmelor.app.domain.interactors.ChildrenInteractor
import com.obmelor.app.domain.interactors.FeatureToggleInteractor
import com.obmelor.app.domain.interactors.LastFeedInteractor
import com.obmelor.app.domain.interactors.NursingTimerInteractor
import com.obmelor.app.domain.interactors.UserInteractor
import com.obmelor.app.domain.models.Child
import com.obmelor.app.domain.models.Feed
import com.obmelor.app.domain.models.FeatureName
import com.obmelor.app.presentation.NotificationChannelHandler
import com.obmelor.app.presentation.models.LastFedNotificationContent
import com.obmelor.app.presentation.ui.AppChannels
import com.obmelor.app.presentation.ui.LastFedNotificationBuilder
import com.obmelor.app.utils.BitmapConverter
import com.obmelor.app.utils.PermissionChecker
import com.obmelor.app.utils.TimeFormatter
import com.obmelor.app.utils.catchWithLog
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

/**
 * Holds only injected vals, so the only state shared between posting and cancelling is the
 * notification manager's list of active notifications.
 */
class LastFedController(
  private val context: Context,
  private val lastFeedInteractor: LastFeedInteractor,
  private val appSettingsInteractor: AppSettingsInteractor,
  private val notificationChannelHandler: NotificationChannelHandler,
  private val userInteractor: UserInteractor,
  private val permissionChecker: PermissionChecker,
  private val featureToggleInteractor: FeatureToggleInteractor,
  private val childrenInteractor: ChildrenInteractor,
  private val notificationBuilder: LastFedNotificationBuilder,
  private val notificationManager: NotificationManagerCompat,
  private val nursingTimerInteractor: NursingTimerInteractor,
) : LiveNotificationController {

  override fun observeEnabled(): Flow<Boolean> {
    // The feature toggle is read inside map, so it is checked again only when the app settings
    // emit a new distinct value; a change to the toggle alone causes no new emission.
    return appSettingsInteractor.observeAppSettings().distinctUntilChanged()
      .map {
        val isEnabled =
          featureToggleInteractor.isFeatureEnabled(FeatureName.LAST_FEED_LIVE_ACTIVITY)
        // Always delete the outdated v1 channel.
        notificationChannelHandler.deleteNotificationChannel("last_feed")
        if (isEnabled) {
          notificationChannelHandler.configureNotifications(AppChannels.lastFeed)
        } else {
          notificationChannelHandler.deleteNotificationChannel(AppChannels.LAST_FEED_ID)
        }
        // The result is true only when both are on. For example, if the user's setting is on but
        // the toggle is off, this returns false and the channel was already deleted above.
        it.isLastFeedNotificationTurnedOn && isEnabled
      }
      .catchWithLog {
        // An upstream failure is turned into false, so callers treat the feature as disabled
        // instead of receiving the error.
        emit(false)
      }
  }

  /**
   * Suspends for as long as it collects, so it runs until the calling coroutine is cancelled.
   * flatMapLatest drops the previous children's combine whenever the list of ids changes.
   */
  override suspend fun activate(userId: String) {
    // combine emits only after every child's flow has emitted at least once, so nothing is posted
    // until each child has content or null. With no children an empty list cancels all.
    userInteractor.observeUser(userId).mapNotNull { it?.childrenIds.orEmpty() }
      .distinctUntilChanged().flatMapLatest { childrenIds -> if (childrenIds.isEmpty()) flowOf(emptyList()) else combine(
        childrenIds.map { observeLastFed(it) }) { flows -> flows.filterNotNull() } }
      .distinctUntilChanged().collect { contents ->
        // show notifications if permission is granted and contents are not empty
        if (!permissionChecker.hasPostNotifications(context)) {
          // Permission is checked only when new contents arrive, so permission granted later takes
          // effect on the next change in content.
          cancelNotification()
        } else if (contents.isEmpty()) {
          cancelNotification()
        } else {
          // A child whose content turned null loses its notification; the others are posted.
          cancelNotification(keepTags = contents.map { it.tag })
          // Posting again with the same tag and id replaces that child's notification, so repeated
          // emissions update it in place.
          contents.forEach { content ->
            notificationManager.notify(
              content.tag, content.id, notificationBuilder.build(content)
            )
          }
        }
      }
  }

  private companion object {
    /**
     * Measured from the start of the later feed. Both builders and createExpirationFlow use this
     * limit.
     */
    val MAX_NOTIFICATION_DURATION = Duration.ofHours(24)
    private const val SCHEME = "huckleberry"
    private const val PATH = "tabs/home/feed"
  }

  /**
   * Emits once right away. If the feed is still inside the window, it waits for the rest and emits
   * again, so the mapping reruns and the builders return null. For example, a feed 23 h ago gives
   * remaining 1 h and a delay of 3,600,000 ms; a feed 25 h ago gives negative remaining and only
   * the first emission.
   */
  internal fun createExpirationFlow(lastFedInstant: Instant): Flow<Unit> = flow {
    // emit at start and at expiration
    emit(Unit)
    val elapsed = Duration.between(lastFedInstant, Instant.now())
    val remaining = MAX_NOTIFICATION_DURATION.minus(elapsed)
    if (remaining.isNegative || remaining.isZero) return@flow
    // flatMapLatest upstream cancels this wait when new settings, child or feed data arrive.
    delay(remaining.toMillis())
    // emit at expiration
    emit(Unit)
  }

  internal fun observeLastFed(childId: String): Flow<LastFedNotificationContent?> {
    return nursingTimerInteractor.observeTimer(childId).distinctUntilChanged().flatMapLatest { timer ->
      if (timer?.isActive == true && !timer.isStale()) {
        flowOf<LastFedNotificationContent?>(null)
      } else {
        observeLastFedContent(childId)
      }
    }
  }

  internal fun observeLastFedContent(childId: String): Flow<LastFedNotificationContent?> {
    // filterNotNull holds back this child's content until the child is known; a null last feed
    // gives null content.
    return combine(
      appSettingsInteractor.observeAppSettings().map { it.is24TimeFormat }.distinctUntilChanged(),
      childrenInteractor.observeChild(childId).filterNotNull().distinctUntilChanged(),
      lastFeedInteractor.observeLastFeed(childId).distinctUntilChanged(),
      ::Triple,
    ).flatMapLatest { (is24TimeFormat, child, lastFeed) ->
      val bottleInstant = lastFeed?.lastBottle?.start
      val nursingInstant = lastFeed?.lastNursing?.start
      // The later of the two start times, or null when neither feed exists.
      val lastFeedInstant = listOfNotNull(bottleInstant, nursingInstant).maxOrNull()
      if (lastFeed == null || lastFeedInstant == null) {
        return@flatMapLatest flowOf<LastFedNotificationContent?>(null)
      }
      createExpirationFlow(lastFeedInstant).map {
        // if present get whatever instant and content is used in the last feed
        when {
          bottleInstant != null && nursingInstant != null -> {
            // take the later feed by start time
            if (nursingInstant.isAfter(bottleInstant)) {
              buildNursingContent(
                nursingInstant, lastFeed.lastNursing, is24TimeFormat, childId, child,
                lastFeed.lastSide,
              )
            } else {
              buildBottleContent(
                bottleInstant, lastFeed.lastBottle, is24TimeFormat, childId, child,
              )
            }
          }

          bottleInstant != null -> {
            buildBottleContent(
              bottleInstant, lastFeed.lastBottle, is24TimeFormat, childId, child,
            )
          }

          nursingInstant != null -> {
            buildNursingContent(
              nursingInstant, lastFeed.lastNursing, is24TimeFormat, childId, child,
              lastFeed.lastSide,
            )
          }

          else -> null
        }
      }
    }
  }

  private fun buildNursingContent(
    instant: Instant?,
    lastNursing: Feed.LastNursing?,
    is24TimeFormat: Boolean,
    childId: String,
    child: Child,
    lastSide: Feed.LastSide?,
  ): LastFedNotificationContent? {
    if (instant == null || lastNursing == null) {
      return null
    }
    val elapsed = Duration.between(instant, Instant.now())
    // show notification only if the last feed is less than 24 hours ago
    if (elapsed >= MAX_NOTIFICATION_DURATION) {
      return null
    }

    // Nursing: last fed 12:00, Left 2 min, Right 1 min
    val time = TimeFormatter.formatTime(is24TimeFormat, instant.toEpochMilli())
    val left = formatDuration(lastNursing.leftDuration)
    val right = formatDuration(lastNursing.rightDuration)
    val text = buildString {
      append(child.name)
      append('\n')
      // Marks the side fed last. A null or other side value adds no marker.
      when (lastSide?.lastSide) {
        Feed.Side.LEFT -> append("Left (last) $left, Right $right")
        Feed.Side.RIGHT -> append("Left $left, Right (last) $right")
        else -> append("Left $left, Right $right")
      }
    }
    // The tag is the child id, so each child gets its own notification under the shared id.
    return LastFedNotificationContent(
      id = LastFedNotificationBuilder.ID,
      tag = childId,
      type = LastFedNotificationContent.Type.NURSING,
      title = "Last fed $time",
      lastFedInstant = instant,
      description = text,
      largeIcon = BitmapConverter.vectorToNotificationLargeIcon(context, R.drawable.ic_nursing_40),
      action = NotificationCompat.Action(
        null, "Start feeding", createFeedIntent(childId, "nursing")
      ),
    )
  }

  private fun buildBottleContent(
    instant: Instant?,
    lastBottle: Feed.LastBottle?,
    is24TimeFormat: Boolean,
    childId: String,
    child: Child,
  ): LastFedNotificationContent? {
    if (instant == null || lastBottle == null) {
      return null
    }
    if (Duration.between(instant, Instant.now()) >= MAX_NOTIFICATION_DURATION) {
      return null
    }

    // Bottle: last fed 12:00, 80ml
    val time = TimeFormatter.formatTime(is24TimeFormat, instant.toEpochMilli())
    // A missing amount becomes empty and also drops the units. For example, 80 with "ml" gives
    // "Bottle 80ml", while a null amount gives "Bottle " with nothing after it.
    val amount = (lastBottle.bottleAmount ?: "").toString()
    val units = (lastBottle.bottleUnits ?: "").takeIf { amount.isNotEmpty() } ?: ""
    return LastFedNotificationContent(
      id = LastFedNotificationBuilder.ID,
      tag = childId,
      type = LastFedNotificationContent.Type.BOTTLE,
      title = "Last fed $time",
      lastFedInstant = instant,
      description = "${child.name}\nBottle $amount$units",
      largeIcon = BitmapConverter.vectorToNotificationLargeIcon(context, R.drawable.ic_bottle_40),
      action = NotificationCompat.Action(
        null, "Start feeding", createFeedIntent(childId, "bottle")
      ),
    )
  }

  /**
   * Durations are treated as seconds, and integer division truncates. For example, 59 gives "59
   * sec" and 150 gives "2 min".
   */
  private fun formatDuration(duration: Long): String = when {
    duration < 60 -> "$duration sec"
    else -> "${duration / 60} min"
  }

  /**
   * Builds the "Start feeding" action that opens the feed screen through a deep link naming the
   * activity and the child.
   */
  private fun createFeedIntent(childId: String, activity: String): PendingIntent {
    // Deep link URI with query parameters
    // Example: huckleberry:///tabs/home/feed::handleWidgetLink?activity=nursing&cid={childId}
    val deepLinkUri = Uri.parse("$SCHEME:///$PATH::handleWidgetLink?activity=$activity&cid=$childId")

    // Create intent with deep link
    val intent = Intent(Intent.ACTION_VIEW, deepLinkUri).apply {
      // If the target activity is already in the back stack,
      // the activities above it are cleared.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // Create pending intent
    return PendingIntent.getActivity(
      context,
      childId.hashCode(), // Use childId hashCode for uniqueness
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun cancelNotification(keepTags: List<String> = emptyList()) {
    // keepTags defaults to empty, so calls without arguments remove every notification of this
    // kind. For example, with tags A and B active and keepTags [A], only B is cancelled.
    notificationManager.activeNotifications.forEach {
      // Clears every active notification posted with id 1526 whose tag is not kept, so one call
      // removes the notification of every child at once.
      if (it.id == LastFedNotificationBuilder.ID && it.tag !in keepTags) {
        notificationManager.cancel(it.tag, it.id)
      }
    }
  }

  /**
   * Removes every child's notification when the controller is released.
   */
  override fun dispose() {
    cancelNotification()
  }
}
