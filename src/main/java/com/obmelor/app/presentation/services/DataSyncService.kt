package com.obmelor.app.presentation.services

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.amplitude.experiment.Experiment
import com.amplitude.experiment.ExperimentConfig
import com.amplitude.experiment.ExperimentUser
import com.google.firebase.firestore.FirebaseFirestore
import com.obmelor.app.data.datasources.amplitude.AmplitudeExperimentWrapper
import com.obmelor.app.data.datasources.firestore.FirestoreDatasource
import com.obmelor.app.data.datasources.firestore.FirestoreDatasourceImpl
import com.obmelor.app.data.datasources.firestore.FirestoreWrapper
import com.obmelor.app.data.datasources.preferences.PreferencesStorageImpl
import com.obmelor.app.data.repositories.AppSettingsRepository
import com.obmelor.app.data.repositories.AppSettingsRepositoryImpl
import com.obmelor.app.data.repositories.ChildrenRepository
import com.obmelor.app.data.repositories.ChildrenRepositoryImpl
import com.obmelor.app.data.repositories.FeatureToggleRepository
import com.obmelor.app.data.repositories.FeatureToggleRepositoryImpl
import com.obmelor.app.data.repositories.FeedRepository
import com.obmelor.app.data.repositories.FeedRepositoryImpl
import com.obmelor.app.data.repositories.NursingTimerRepository
import com.obmelor.app.data.repositories.NursingTimerRepositoryImpl
import com.obmelor.app.data.repositories.PurchasesRepository
import com.obmelor.app.data.repositories.PurchasesRepositoryImpl
import com.obmelor.app.data.repositories.SleepRepository
import com.obmelor.app.data.repositories.SleepRepositoryImpl
import com.obmelor.app.data.repositories.UserChildrenRepository
import com.obmelor.app.data.repositories.UserChildrenRepositoryImpl
import com.obmelor.app.data.repositories.UserRepository
import com.obmelor.app.data.repositories.UserRepositoryImpl
import com.obmelor.app.domain.interactors.AppSettingsInteractor
import com.obmelor.app.domain.interactors.AppSettingsInteractorImpl
import com.obmelor.app.domain.interactors.AuthenticationInteractor
import com.obmelor.app.domain.interactors.ChildrenInteractor
import com.obmelor.app.domain.interactors.ChildrenInteractorImpl
import com.obmelor.app.domain.interactors.FeatureToggleInteractor
import com.obmelor.app.domain.interactors.FeatureToggleInteractorImpl
import com.obmelor.app.domain.interactors.LastFeedInteractor
import com.obmelor.app.domain.interactors.LastFeedInteractorImpl
import com.obmelor.app.domain.interactors.NursingTimerInteractor
import com.obmelor.app.domain.interactors.NursingTimerInteractorImpl
import com.obmelor.app.domain.interactors.SleepInteractor
import com.obmelor.app.domain.interactors.SleepInteractorImpl
import com.obmelor.app.domain.interactors.SubscriptionInteractor
import com.obmelor.app.domain.interactors.SubscriptionInteractorImpl
import com.obmelor.app.domain.interactors.UserInteractor
import com.obmelor.app.domain.interactors.UserInteractorImpl
import com.obmelor.app.domain.mappers.AppSettingsMapper
import com.obmelor.app.domain.mappers.AppSettingsMapperImpl
import com.obmelor.app.domain.mappers.ChildMapper
import com.obmelor.app.domain.mappers.ChildMapperImpl
import com.obmelor.app.domain.mappers.FeedMapper
import com.obmelor.app.domain.mappers.FeedMapperImpl
import com.obmelor.app.domain.mappers.NursingTimerMapper
import com.obmelor.app.domain.mappers.NursingTimerMapperImpl
import com.obmelor.app.domain.mappers.SleepTimerMapper
import com.obmelor.app.domain.mappers.SleepTimerMapperImpl
import com.obmelor.app.domain.mappers.UserMapper
import com.obmelor.app.domain.mappers.UserMapperImpl
import com.obmelor.app.domain.models.Authentication
import com.obmelor.app.domain.models.SubscriptionState
import com.obmelor.app.presentation.NotificationChannelHandler
import com.obmelor.app.presentation.services.controllers.LastFedController
import com.obmelor.app.presentation.services.controllers.LiveNotificationController
import com.obmelor.app.presentation.services.controllers.NursingTimerControllerImpl
import com.obmelor.app.presentation.services.controllers.SleepTimerControllerImpl
import com.obmelor.app.presentation.ui.LastFedNotificationBuilder
import com.obmelor.app.utils.AndroidPermissionChecker
import com.obmelor.app.utils.PermissionChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import com.obmelor.app.R

/**
 * Private to this file, so other files can declare their own TAG without clashing.
 */
private const val TAG = "DataSyncService"

/**
 * Service responsible for managing data synchronization and controlling
 * live notification controllers based on the user's authentication status.
 *
 * This service initializes and manages data repositories and interactors
 * required to sync data. It also manages the lifecycle of live notification
 * controllers and synchronizes them with the current authentication state.
 *
 * @param context The application context.
 * @property authenticationInteractor The interactor for authentication management.
 */
internal class DataSyncService(
    private val context: Context,
    private val authenticationInteractor: AuthenticationInteractor,
) : DefaultLifecycleObserver {
  private var scope: CoroutineScope = MainScope()
  /**
   * Keyed by hashCode so the disabled branch can find and cancel the job that the enabled branch
   * started for the same controller.
   */
  private val controllerJobs =
      mutableMapOf<Int, Job>() // Key = controller instance hashCode, value = its observing job
  private var authenticationJob: Job? = null
  private var sessionJob: Job? = null
  private var featureToggleInteractor: FeatureToggleInteractor? = null
  private var subscriptionInteractor: SubscriptionInteractor? = null
  private var liveNotificationControllers = setOf<LiveNotificationController>()

  /**
   * Initializes the data sync service and sets up lifecycle observers.
   * Call this method to begin observing authentication state and managing controllers.
   */
  fun initialize() {
    // Register for process lifecycle events (app foreground/background)
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  /**
   * ProcessLifecycleOwner calls this each time the app comes to the foreground; the authentication
   * collector is started once and keeps running in the background.
   */
  override fun onStart(owner: LifecycleOwner) {
    // Start observing authentication when app comes to foreground
    if (authenticationJob?.isActive != true) observeAuthentication()
  }

  /**
   * Launched in MainScope, so collection runs on the main dispatcher. collectLatest cancels the
   * block for a previous authentication, but startSession launches its job in scope, not inside
   * this block, so only endSession cancels a running session.
   */
  private fun observeAuthentication() {
    authenticationJob = scope.launch {
      authenticationInteractor
          .observeAuthentication()
          // Distinct ensures we only react to changes in authentication state.
          .distinctUntilChanged()
          // Use collectLatest to cancel and restart flows for the newest authentication.
          .collectLatest { authentication ->
            if (authentication is Authentication.Authenticated) {
              // End the previous user's session before its controllers are replaced.
              endSession()
              // Re-initialize repositories for the new user.
              performManualDi(authentication.id)
              // Start session with new user.
              startSession(authentication.id)
            } else {
              // Clean up session and associated resources.
              endSession()
            }
          }
    }
  }

  /**
   * Manually initializes repositories, interactors, and a predefined set
   * of live notification controllers with dependencies, with the given user ID.
   * Called whenever an authenticated user is observed.
   *
   * @param userId The ID of the user for which to initialize the repositories.
   */
  private fun performManualDi(userId: String) {
    // Builds a new object graph on every authenticated value. Later steps read the fields set
    // here, so this must run before startSession.
    val firestore = FirebaseFirestore.getInstance()
    val firestoreWrapper = FirestoreWrapper(firestore)
    val firestoreDatasource: FirestoreDatasource = FirestoreDatasourceImpl(firestoreWrapper)
    val permissionChecker: PermissionChecker = AndroidPermissionChecker()
    val sleepTimerMapper: SleepTimerMapper = SleepTimerMapperImpl()
    val userMapper: UserMapper = UserMapperImpl()
    val appSettingsMapper: AppSettingsMapper = AppSettingsMapperImpl(context)
    val childMapper: ChildMapper = ChildMapperImpl()
    val feedMapper: FeedMapper = FeedMapperImpl()
    val nursingTimerMapper: NursingTimerMapper = NursingTimerMapperImpl()
    val appSettingsRepository: AppSettingsRepository =
        AppSettingsRepositoryImpl(context, appSettingsMapper)
    val sleepTimerRepository: SleepRepository =
        SleepRepositoryImpl(firestoreDatasource, sleepTimerMapper)
    // The only repository built with the user ID, which is one reason the graph is rebuilt for
    // each authenticated user.
    val subscriptionRepository: PurchasesRepository = PurchasesRepositoryImpl(context, userId)
    val userChildrenRepository: UserChildrenRepository =
        UserChildrenRepositoryImpl(firestoreDatasource)
    val userRepository: UserRepository =
        UserRepositoryImpl(firestoreDatasource, userChildrenRepository, userMapper)
    // Initializes the Amplitude Experiment client again on every authenticated value.
    val featureToggleRepository: FeatureToggleRepository = createFeatureToggleRepository()
    val childrenRepository: ChildrenRepository =
        ChildrenRepositoryImpl(firestoreDatasource, childMapper)
    val feedRepository: FeedRepository = FeedRepositoryImpl(firestoreDatasource, feedMapper)
    val nursingTimerRepository: NursingTimerRepository =
        NursingTimerRepositoryImpl(firestoreDatasource, nursingTimerMapper)
    val sleepInteractor: SleepInteractor = SleepInteractorImpl(sleepTimerRepository)
    val userInteractor: UserInteractor = UserInteractorImpl(userRepository)
    val appSettingsInteractor: AppSettingsInteractor =
        AppSettingsInteractorImpl(appSettingsRepository)
    val childrenInteractor: ChildrenInteractor = ChildrenInteractorImpl(childrenRepository)
    val lastFeedInteractor: LastFeedInteractor = LastFeedInteractorImpl(feedRepository)
    val nursingTimerInteractor: NursingTimerInteractor =
        NursingTimerInteractorImpl(nursingTimerRepository)
    val notificationChannelHandler = NotificationChannelHandler(context)
    val featureToggleInteractor: FeatureToggleInteractor =
        FeatureToggleInteractorImpl(featureToggleRepository)
    // Stored before startSession runs, because initializeFeatureToggles reads this field and does
    // nothing while it is null.
    this.featureToggleInteractor = featureToggleInteractor

    // startSession reads this field; if it is null the session initializes toggles and then
    // finishes without activating any controller.
    subscriptionInteractor = SubscriptionInteractorImpl(userInteractor, subscriptionRepository)

    // Initialize controllers
    liveNotificationControllers =
        setOf(
            SleepTimerControllerImpl(
                context = context,
                permissionChecker = permissionChecker,
                featureToggleInteractor = featureToggleInteractor,
                appSettingsInteractor = appSettingsInteractor,
                userInteractor = userInteractor,
                sleepInteractor = sleepInteractor,
                notificationChannelHandler = notificationChannelHandler,
                childrenInteractor = childrenInteractor,
            ),
            LastFedController(
                context = context,
                lastFeedInteractor = lastFeedInteractor,
                appSettingsInteractor = appSettingsInteractor,
                notificationChannelHandler = notificationChannelHandler,
                userInteractor = userInteractor,
                permissionChecker = permissionChecker,
                childrenInteractor = childrenInteractor,
                notificationManager = NotificationManagerCompat.from(context),
                nursingTimerInteractor = nursingTimerInteractor,
                notificationBuilder = LastFedNotificationBuilder(context),
                featureToggleInteractor = featureToggleInteractor,
            ),
            NursingTimerControllerImpl(
                context = context,
                permissionChecker = permissionChecker,
                featureToggleInteractor = featureToggleInteractor,
                appSettingsInteractor = appSettingsInteractor,
                userInteractor = userInteractor,
                nursingTimerInteractor = nursingTimerInteractor,
                notificationChannelHandler = notificationChannelHandler,
                childrenInteractor = childrenInteractor,
            ),
        )
  }

  /**
   * Creates and returns an instance of FeatureToggleRepository using Amplitude's Experiment SDK.
   *
   * This method retrieves the Amplitude API key from the configuration file and initializes the
   * Amplitude Experiment SDK with a predefined timeout and retry logic. It provides a wrapper
   * around the experiment client.
   *
   * @return An instance of [FeatureToggleRepository] backed by Amplitude Experiment and local
   * storage.
   */
  private fun createFeatureToggleRepository(): FeatureToggleRepository {
    // Falls back to an empty string when config.xml has no such preference or cannot be parsed.
    val apiKey =
        getPreferenceValue(context = context, preferenceName = "com.amplitude.api_key") ?: ""
    val experimentConfig =
        ExperimentConfig.builder()
            // Maximum time to wait for Amplitude response
            .fetchTimeoutMillis(10000L)
            // Do not automatically fetch feature flags on Amplitude identity changes
            .automaticFetchOnAmplitudeIdentityChange(false)
            // Retry fetching flags if initial fetch fails
            .retryFetchOnFailure(true)
            // Disable debug logs
            .debug(false)
            .build()
    // The cast throws ClassCastException unless context is the app's own Application class.
    val amplitudeExperiment =
        Experiment.initializeWithAmplitudeAnalytics(
            context as com.obmelor.app.Application,
            apiKey,
            experimentConfig,
        )
    val amplitudeExperimentWrapper =
        AmplitudeExperimentWrapper(amplitudeExperiment = amplitudeExperiment)
    val preferencesStorage = PreferencesStorageImpl(context)
    return FeatureToggleRepositoryImpl(
        amplitudeExperimentWrapper = amplitudeExperimentWrapper,
        preferencesStorage = preferencesStorage,
    )
  }

  /**
   * Utility function to access custom preference values from config.xml or similar resource XML.
   *
   * It is similar to calling `BuildConfig.SOME_FIELD` in a Kotlin/Java project; it just uses
   * resources instead of compiled constants.
   *
   * @param context The context used to access resources.
   * @param preferenceName The value to match against the `name` attribute in the XML.
   * @return The corresponding `value` attribute if found, otherwise `null`.
   */
  private fun getPreferenceValue(context: Context, preferenceName: String): String? {
    // getXml returns an XmlResourceParser that has to be closed; the finally block closes it on
    // every exit path.
    val xmlParser = context.resources.getXml(R.xml.config)
    try {
      // The parser starts at START_DOCUMENT. The first preference tag whose name matches wins, and
      // later duplicates are ignored.
      var event = xmlParser.eventType

      while (event != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG && xmlParser.name == "preference") {
          // A null namespace matches only attributes written without a prefix.
          val foundName = xmlParser.getAttributeValue(null, "name")
          if (preferenceName == foundName) {
            val foundValue = xmlParser.getAttributeValue(null, "value")
            // Only the name is logged, so the value stays out of logcat.
            Log.d(
                "ConfigParser",
                "Found preference '$foundName'",
            )
            xmlParser.close()
            return foundValue
          }
        }
        event = xmlParser.next()
      }
    } catch (e: XmlPullParserException) {
      Log.e("ConfigParser", "Failed to parse config.xml", e)
    } catch (e: IOException) {
      Log.e("ConfigParser", "Failed to read config.xml", e)
    } finally {
      xmlParser.close()
    }
    // Reached both when the preference is absent and after a parse or read error.
    Log.w("ConfigParser", "Preference '$preferenceName' not found in config.xml")
    return null
  }

  /**
   * Starts the data synchronization session for the given user.
   *
   * Initializes the feature toggles and, while the subscription is active, activates the
   * enabled live notification controllers.
   *
   * @param userId The ID of the authenticated user.
   */
  private fun startSession(userId: String) {
    // The previous job is not cancelled here; endSession, which runs before each new session,
    // cancels it.
    sessionJob =
        scope.launch {
          // Suspends until the toggles are initialized, so subscription observation and controller
          // activation start only after it returns.
          initializeFeatureToggles(userId = userId)
          subscriptionInteractor?.let { interactor ->
            interactor
                .observeSubscription(userId = userId)
                // Check if the subscription is active
                .map { subscription -> subscription == SubscriptionState.Active }
                .distinctUntilChanged()
                // collectLatest cancels the previous controller observation when the
                // subscription has changed.
                .collectLatest { isActive ->
                  if (isActive) {
                    // Start live notification observation
                    supervisorScope {
                      // Iterate over each live notification controller
                      liveNotificationControllers.forEach { controller ->
                        launch {
                          // Each controller collects in its own child of supervisorScope, so one
                          // controller's collector failing does not cancel the others.
                          controller
                              .observeEnabled()
                              .distinctUntilChanged()
                              .collect { enabled ->
                                if (enabled) {
                                  // Launched inside the per-controller coroutine, so the activate
                                  // job is its child and is cancelled when collectLatest restarts
                                  // or the session job is cancelled. distinctUntilChanged prevents
                                  // two true values in a row, so the map holds at most one job per
                                  // controller.
                                  controllerJobs[controller.hashCode()] =
                                      // Activate the controller, this should
                                      // subscribe to the updates and push the
                                      // updates to the notifications.
                                      launch { controller.activate(userId = userId) }
                                } else {
                                  // Dispose runs before the job is cancelled, and both run even if
                                  // the controller was never activated; remove returns null in
                                  // that case and the cancel is skipped.
                                  controller.dispose()
                                  controllerJobs.remove(controller.hashCode())?.cancel()
                                }
                              }
                        }
                      }
                    }
                  } else {
                    // collectLatest has already cancelled the previous block, so any activate jobs
                    // from an earlier active period are cancelled by now.
                    Log.w(TAG, "Subscription is not active")
                  }
                }
          }
        }
  }

  private suspend fun initializeFeatureToggles(userId: String) {
    // The user ID and the is_fetch_from_hb property are sent together, so every flag fetch is
    // scoped to this user.
    featureToggleInteractor?.initialize(
        ExperimentUser.builder().userId(userId).userProperties(mapOf("is_fetch_from_hb" to true))
            .build()
    )
  }

  /**
   * Ends the current data synchronization session and cleans up all foreground listeners
   * and collectors.
   *
   * Cancels any active session job and disposes of all controllers currently observing data.
   */
  private fun endSession() {
    // Cancelling the session job also cancels every activate job launched under it.
    sessionJob?.cancel()
    sessionJob = null

    // Clean up the live notification controllers
    liveNotificationControllers.forEach { it.dispose() }
  }

  /**
   * Cleans up resources and removes lifecycle observers.
   * Call this method when the service is no longer needed.
   */
  fun dispose() {
    // Stops future onStart callbacks, ends the session and cancels the collectors in scope.
    ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    endSession()
    scope.cancel()
  }
}
