/*
 * Shows the user's account status as one row: a small avatar, a status label and a link into the
 * settings page named by GOOGLE_LOGIN_CONFIGURABLE_ID. Callers switch the view with showLoggedOut,
 * showLoggedIn or showAuthorized. Each of these rewrites the text and visibility of every child,
 * so the last call fully decides what is shown. The constructor starts in the logged-out view.
 * When the panel is attached, the link is hidden if no user is logged in and that settings page
 * cannot be found.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.ui.ProfilePicture
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ex.Settings
import com.intellij.ui.HoverHyperlinkLabel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.CoroutineScope

/**
 * A panel to display the current user's account information.
 */
internal class UserAccountPanel(disposable: Disposable, val scope: CoroutineScope) : JPanel() {
  /**
   * Records the state most recently shown; each show method sets it before updating the children.
   */
  private var authState: Authenticator.AuthState = Authenticator.AuthState.LoggedOut
  private val profilePicture = ProfilePicture(size = 16, disposable, scope).apply { isVisible = false }
  /**
   * The gaps are toggled together with the parts they separate, so hidden parts leave no stray
   * spacing.
   */
  private val pictureLabelGap = Box.createHorizontalStrut(6)
  private val label = JBLabel().apply { iconTextGap = JBUIScale.scale(6) }
  private val labelCtaGap = Box.createHorizontalStrut(6)
  /**
   * The link text starts as the log-in prompt; showLoggedIn replaces it with the authorize prompt.
   */
  private val accountSettingsLabel = HoverHyperlinkLabel(message("sml.studiobot.settings.userAccount.label.cta.logIn")).apply {
    addHyperlinkListener {
      // Only ACTIVATED events navigate, so hover and exit events on the link do nothing.
      if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) {
        navigateToGoogleAccountConfigurable()
      }
    }
  }

  init {
    layout = BoxLayout(this, BoxLayout.X_AXIS)
    add(profilePicture)
    add(pictureLabelGap)
    add(label)
    add(labelCtaGap)
    add(accountSettingsLabel)
    // Sets the initial row before any caller reports a login state.
    showLoggedOut()
  }

  /**
   * The data context holds Settings only once the panel is in a component hierarchy, so this check
   * runs here and not in init.
   */
  override fun addNotify() {
    super.addNotify()
    // Check if the Google Account settings extension is available
    if (!Authenticator.current().isLoggedIn) {
      // If the panel is not inside a settings dialog, allSettings is null and the link is hidden.
      val allSettings = Settings.KEY.getData(DataManager.getInstance().getDataContext(this))
      val availableExtension =
        allSettings?.find(GOOGLE_LOGIN_CONFIGURABLE_ID)
      // Any later call to showLoggedOut or showLoggedIn makes the link visible again, whatever was
      // decided here.
      accountSettingsLabel.isVisible = availableExtension != null
    }
  }

  /**
   * Does nothing when the panel is outside a settings dialog or the target page is not registered.
   */
  private fun navigateToGoogleAccountConfigurable() {
    val allSettings = Settings.KEY.getData(DataManager.getInstance().getDataContext(this))
    if (allSettings != null) {
      val availableExtension = allSettings.find(GOOGLE_LOGIN_CONFIGURABLE_ID)
      if (availableExtension != null) {
        allSettings.select(availableExtension)
      }
    }
  }

  fun showLoggedOut() {
    authState = Authenticator.AuthState.LoggedOut
    profilePicture.isVisible = false
    pictureLabelGap.isVisible = false
    label.icon = null
    label.text = message("sml.studiobot.settings.userAccount.label.loggedOut")
    labelCtaGap.isVisible = true
    accountSettingsLabel.text = message("sml.studiobot.settings.userAccount.label.cta.logIn")
    accountSettingsLabel.isVisible = true
  }

  fun showLoggedIn(userInfo: Authenticator.UserInfo) {
    authState = Authenticator.AuthState.LoggedIn(userInfo)
    profilePicture.avatarType = AvatarType.User
    profilePicture.isVisible = true
    pictureLabelGap.isVisible = true
    label.icon = null
    label.text = message("sml.studiobot.settings.userAccount.label.loggedIn", userInfo.email)
    labelCtaGap.isVisible = true
    accountSettingsLabel.text = message("sml.studiobot.settings.userAccount.label.cta.authorize")
    accountSettingsLabel.isVisible = true
  }

  /**
   * In the authorized state the row has no call to action, so the link and its leading gap are
   * both hidden.
   */
  fun showAuthorized(userInfo: Authenticator.UserInfo) {
    authState = Authenticator.AuthState.Authorized(userInfo)
    profilePicture.avatarType = AvatarType.User
    profilePicture.isVisible = true
    pictureLabelGap.isVisible = true
    label.icon = null
    label.text = message("sml.studiobot.settings.userAccount.label.authorized", userInfo.email)
    labelCtaGap.isVisible = false
    accountSettingsLabel.isVisible = false
  }

  companion object {
    private const val GOOGLE_LOGIN_CONFIGURABLE_ID = "com.google.gct.login2.settings.GoogleLoginApplicationSettingsConfigurableProvider"
  }
}
