/*
 * Defines the contract for the timeline UI. Callers push commands and the busy flag in, collect
 * submitted queries from a flow, embed the Swing component, and call onNavigateAway when leaving.
 * The companion factory returns BotTimelineViewImpl.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import javax.swing.JComponent

/** The UI for the Studio Bot timeline. */
interface BotTimelineView {
  fun sendCommand(command: TimelineUiCommand)

  var isBusy: Boolean
  val onUserQuerySubmit: Flow<BotTimelineQuery>
  val component: JComponent

  fun onNavigateAway()

  val settings: StudioBotAppSettings

  companion object {
    internal fun create(
      project: Project,
      disposable: Disposable,
      settings: StudioBotAppSettings,
    ): BotTimelineView = BotTimelineViewImpl(project, disposable, settings)
  }
}
