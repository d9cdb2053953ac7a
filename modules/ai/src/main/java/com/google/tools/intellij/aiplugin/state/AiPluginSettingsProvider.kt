/*
 * Keeps the plug-in's persisted settings and publishes the signed-in user's chosen Cloud project
 * as a flow. The platform passes the stored state in through loadState and saves whatever getState
 * returns. Per-user values live in maps keyed by e-mail, and each lookup uses the e-mail of the
 * user signed in at that moment. A collector launched at construction follows sign-in changes and
 * recomputes the project flow. loadState and updateCaicProject also refresh that flow, so it
 * reflects whichever of these three happened last.
 */
package com.google.tools.intellij.aiplugin.state

import com.android.studio.ml.Authenticator
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.datetime.Instant

/**
 * The AI plug-in's settings ([AiPluginSettings]), per signed-in user where they are kept by e-mail. [caicProjectSettingState]
 * is the Cloud project the signed-in user chose (null before one is chosen or while nobody is signed in).
 */
@Service
@State(name = "AiPluginSettings", storages = [Storage("aiplugin.xml")])
class AiPluginSettingsProvider(coroutineScope: CoroutineScope) : PersistentStateComponent<AiPluginSettings> {
  private var settings = AiPluginSettings()

  private val _caicProjectSettingState = MutableStateFlow<String?>(null)
  val caicProjectSettingState: StateFlow<String?> = _caicProjectSettingState

  private val currentEmail: String?
    get() = Authenticator.current().loggedInUser?.email

  init {
    Authenticator.current().authenticationState
      .onEach { state ->
        val email = (state as? Authenticator.AuthState.HasProfileInfo)?.profileInfo?.email
        // Only a profile with an e-mail is remembered as the last signed-in one. Signing out
        // leaves the earlier value in place but sets the project flow below to null.
        if (email != null) settings.lastLoggedInEmail = email
        _caicProjectSettingState.value = email?.let { settings.gcpProjectByEmail[it]?.projectId }
      }
      .launchIn(coroutineScope)
  }

  override fun getState(): AiPluginSettings = settings

  override fun loadState(state: AiPluginSettings) {
    settings = state
    // The loaded settings replace the ones the collector in init reads, and no sign-in event may
    // follow to refresh the flow, so it is recomputed here from the new maps.
    _caicProjectSettingState.value = currentEmail?.let { settings.gcpProjectByEmail[it]?.projectId }
  }

  val useStreamingChat: Boolean
    get() = settings.useStreamingChat

  /**
   * This flag is kept in the application-wide properties, not in the AiPluginSettings state, so it
   * is not kept per e-mail and holds for whoever signs in.
   */
  var gemini3AnnouncementDismissed: Boolean
    get() = PropertiesComponent.getInstance().getBoolean(GEMINI3_ANNOUNCEMENT_DISMISSED)
    set(value) = PropertiesComponent.getInstance().setValue(GEMINI3_ANNOUNCEMENT_DISMISSED, value)

  /** Keeps [project] as its user's project; it becomes [caicProjectSettingState] when that user is the signed-in one. */
  fun updateCaicProject(project: GcpProjectSettings) {
    // A new map is built with the entry added, so a second project for the same e-mail replaces
    // the first. The flow changes only when that e-mail is the signed-in one.
    settings.gcpProjectByEmail = settings.gcpProjectByEmail + (project.email to project)
    if (project.email == currentEmail) _caicProjectSettingState.value = project.projectId
  }

  fun getPrivacyBannerDismissed(): PrivacyBannerDismissalInfo =
    currentEmail?.let { settings.privacyBannerDismissedByEmail[it] } ?: PrivacyBannerDismissalInfo()

  fun updatePrivacyBannerDismissed(info: PrivacyBannerDismissalInfo) {
    // With nobody signed in nothing is stored, and getPrivacyBannerDismissed then returns the
    // not-dismissed default.
    val email = currentEmail ?: return
    settings.privacyBannerDismissedByEmail = settings.privacyBannerDismissedByEmail + (email to info)
  }

  fun getLastUpsellNotificationTimestamp(email: String): Instant? =
    settings.lastUpsellNotificationTimestampByEmail[email]?.let { Instant.fromEpochMilliseconds(it) }

  /**
   * The time is stored as epoch milliseconds, so anything finer than a millisecond is lost when
   * getLastUpsellNotificationTimestamp reads it back.
   */
  fun updateLastUpsellNotificationTimestamp(time: Instant, email: String) {
    settings.lastUpsellNotificationTimestampByEmail =
      settings.lastUpsellNotificationTimestampByEmail + (email to time.toEpochMilliseconds())
  }

  companion object {
    private const val GEMINI3_ANNOUNCEMENT_DISMISSED = "aiplugin.gemini3.announcement.dismissed"

    fun getInstance(): AiPluginSettingsProvider = service<AiPluginSettingsProvider>()
  }
}
