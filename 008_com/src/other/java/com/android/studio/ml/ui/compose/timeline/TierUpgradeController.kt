package com.android.studio.ml.ui.compose.timeline

import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.util.TierUpgradeUrlUtils
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.IdeFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the links that start a user's tier upgrade.
 */
class TierUpgradeController(
  coroutineScope: CoroutineScope? = null,
) : Disposable {
  private val scope = coroutineScope ?: createCoroutineScope(this)

  /**
   * Opens the Google One upgrade URL.
   *
   * This method performs the following actions:
   * 1. Registers a one-shot listener that runs when the application is activated again.
   * 2. Constructs the final URL for tier upgrade.
   * 3. Opens the URL in the default browser, unless running in unit test mode.
   *
   * @param upgradeFlow The enum representing the upgrade initiation flow.
   * @param email The user's email address.
   * @param url The base URL for tier upgrade.
   */
  fun onUpgradeLinkClick(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow, email: String?, url: String) {
    // The next activation of the application means the user came back from the browser;
    // handle it once and then stop listening.
    val connection = ApplicationManager.getApplication().messageBus.connect(this)
    // Subscribing before the browser opens ensures the return to the IDE is not missed.
    connection.subscribe(ApplicationActivationListener.TOPIC, object : ApplicationActivationListener {
      override fun applicationActivated(ideFrame: IdeFrame) {
        scope.launch { handleApplicationActivated(upgradeFlow) }
        connection.disconnect()
      }
    })
    val finalUrl = TierUpgradeUrlUtils.createGoogleOneUrl(url, email, upgradeFlow)
    // In unit test mode the listener is still registered, so tests can trigger the activation
    // without a browser.
    if (!ApplicationManager.getApplication().isUnitTestMode) BrowserUtil.browse(finalUrl)
  }

  /**
   * Disposing this controller also closes the message bus connection, which was created with this
   * controller as parent, so the listener is dropped even if activation never came.
   */
  override fun dispose() {

  }
}
