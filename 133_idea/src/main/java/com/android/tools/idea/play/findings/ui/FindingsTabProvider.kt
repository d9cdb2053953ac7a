/*
 * Supplies the Play findings tab for the app insights tool window: its provider and icon, a check
 * that the feature is switched on, and the code that fills the tab panel. populateTab shows a
 * waiting placeholder at once, then starts a coroutine on the main context. That coroutine
 * collects the project's findings configuration and swaps the panel's component on every emission.
 * Both status panels paint a StatusText over their own painting.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.concurrency.createCoroutineScope
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.insights.AppInsightsModel
import com.android.tools.idea.insights.InsightsProvider
import com.android.tools.idea.insights.ui.AppInsightsTabPanel
import com.android.tools.idea.insights.ui.AppInsightsTabProvider
import com.android.tools.idea.play.findings.PlayFindingsInsightsProvider
import com.google.gct.login2.fstLoginFeature
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.StatusText
import icons.StudioIllustrations
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JPanel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Logger for this class; it records the type of each configuration state received.
 */
private val LOG = Logger.getInstance(FindingsTabProvider::class.java)

/** Creates the Play Findings tab. */
internal class FindingsTabProvider(
  private val mainContext: CoroutineContext = Dispatchers.EDT,
): AppInsightsTabProvider {
  override val insightsProvider: InsightsProvider = PlayFindingsInsightsProvider
  override val icon: Icon = StudioIllustrations.Common.PLAY_CONSOLE_ICON

  override fun populateTab(
    project: Project,
    tabPanel: AppInsightsTabPanel,
    activeTabFlow: Flow<Boolean>,
  ) {
    val configManager = FindingsConfigurationService.getInstance(project).manager
    // The scope comes from the tab panel rather than the project, and it runs the configuration
    // collection below.
    val scope = tabPanel.createCoroutineScope()

    // Start by showing "waiting for initial sync". Later, the config will change.
    tabPanel.setComponent(placeholderContent())

    // Collection and every setComponent call run on mainContext, which defaults to the EDT, where
    // Swing components are replaced. The same context is passed on into FindingsTab.
    scope.launch(mainContext) {
      // Each emission replaces the whole component, so a repeated Authenticated state builds a new
      // FindingsTab each time.
      configManager.configuration.collect { config ->
        LOG.info("FindingsTabProvider: State changed: config=${config::class.java.simpleName}")
        when (config) {

          is AppInsightsModel.Authenticated -> {
            // Authenticated config means we can show the real tab content.
            val controller = config.controller as FindingsProjectLevelController
            // The cast throws ClassCastException if the configuration holds a controller of any
            // other type.
            tabPanel.setComponent(FindingsTab(controller, project, mainContext = mainContext))
          }

          // A failed initialization shows the same waiting message as an uninitialized one, with
          // no error text.
          AppInsightsModel.InitializationFailed,
          AppInsightsModel.Uninitialized -> {
            // Show a "waiting for initial sync" message.
            tabPanel.setComponent(placeholderContent())
          }

          // The when has no else branch, so every state handled here gets a component.
          AppInsightsModel.Unauthenticated -> {
            // Logged out means the user needs to log in via FST.
            // We explain how to do this, including by actually providing a login button.
            tabPanel.setComponent(loggedOutErrorStateComponent())
          }
        }
      }
    }
  }

  override fun getConfigurationManager(project: Project) =
    FindingsConfigurationService.getInstance(project).manager

  // The tab is applicable only when all three flags are enabled; any one being off hides it.
  override fun isApplicable(): Boolean =
    StudioFlags.PLAY_FINDINGS_ENABLED.get() &&
    StudioFlags.APP_INSIGHTS_GLOBAL_SELECTOR.get() &&
    StudioFlags.ENABLE_FSTS.get()

  // Placeholder shown while waiting for the initial sync.
  private fun placeholderContent() =
    object : JPanel() {
      private val text =
        object : StatusText() {
          // Overridden to true so the status text is always drawn, not only when the panel is
          // otherwise empty.
          override fun isStatusVisible() = true
        }

      init {
        text.appendLine("Waiting for initial sync...", SimpleTextAttributes.GRAYED_ATTRIBUTES, null)
        text.attachTo(this)
      }

      override fun paint(g: Graphics) {
        super.paint(g)
        // Painted after super.paint so the text sits on top of the panel's own drawing.
        text.paint(this, g)
      }
    }

  private fun loggedOutErrorStateComponent() =
    object : JPanel() {
      private val loggedOutText =
        object : StatusText() {
          override fun isStatusVisible() = true
        }

      init {
        loggedOutText.appendLine(StudioIllustrations.Common.PLAY_CONSOLE, "", SimpleTextAttributes.REGULAR_ATTRIBUTES, null)
        loggedOutText.appendLine("See app quality findings from Play Console", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES, null)
        loggedOutText.appendLine("Log in", SimpleTextAttributes.LINK_ATTRIBUTES) {
          // Clicking the link runs the login call directly in the click handler, which blocks
          // until it returns.
          fstLoginFeature.logInBlocking()
        }
        loggedOutText.appendText(" to Android Studio to connect to your Play Console account.")
        loggedOutText.appendLine("") // Trick to add a line break
        loggedOutText.appendLine(
          AllIcons.General.ContextHelp,
          "More Info",
          SimpleTextAttributes.LINK_ATTRIBUTES,
        ) {
          BrowserUtil.browse("https://d.android.com/r/studio-ui/debug/aqi-play-findings")
        }
        loggedOutText.attachTo(this)
      }

      override fun paint(g: Graphics?) {
        super.paint(g)
        loggedOutText.paint(this, g)
      }
    }
}
