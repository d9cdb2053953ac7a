/*
 * Switches between a centered loading spinner with text and the timeline panel, according to batch
 * update commands. The timeline panel is built up front with the command and busy flows but stays
 * hidden until the first EndBatchUpdate. Until then, and again after each StartBatchUpdate, the
 * loading panel fills the center.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.CenterContentLayout
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import java.awt.Component
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Wraps the [TimelinePanel] and shows a loading panel instead of it while a batch update is in
 * progress.
 */
internal class BotTimelineWrapperPanel(
  project: Project,
  disposable: Disposable,
  scope: CoroutineScope,
  settings: StudioBotAppSettings,
  commands: Flow<TimelineUiCommand>,
  isBusy: Flow<Boolean>,
  onUserQuerySubmit: (BotTimelineQuery) -> Unit,
) : BorderLayoutPanel() {
  private val loadingPanel =
    BorderLayoutPanel().apply {
      layout = CenterContentLayout()
      JPanel()
        .apply {
          layout = BoxLayout(this, BoxLayout.Y_AXIS)
          add(JBLabel(AnimatedIcon.Big()).apply { alignmentX = Component.CENTER_ALIGNMENT })
          // Scaled gap between the spinner and the loading text.
          add(Box.createVerticalStrut(JBUI.scale(8)))
          add(
            JBLabel(SmlBundle.message("sml.studiobot.timeline.loading.text")).apply {
              alignmentX = Component.CENTER_ALIGNMENT
              horizontalAlignment = SwingConstants.CENTER
            }
          )
        }
        .also { add(it) }
      // Horizontal padding of 30 scaled pixels keeps long loading text away from the edges.
      border = JBUI.Borders.empty(0, 30)
    }

  private val timelinePanel =
    TimelinePanel(project, disposable, scope, settings, commands, isBusy, onUserQuerySubmit)

  init {
    addToCenter(loadingPanel)
    // JBDimension scales 350 by 400 to the current screen scale.
    minimumSize = JBDimension(350, 400)
  }

  @RequiresEdt
  fun handleCommand(command: TimelineUiCommand) {
    when (command) {
      is TimelineUiCommand.StartBatchUpdate -> {
        // Clearing first keeps exactly one child in the center slot.
        removeAll()
        addToCenter(loadingPanel)
      }
      is TimelineUiCommand.EndBatchUpdate -> {
        removeAll()
        addToCenter(timelinePanel)
      }
      else -> {}
    }
  }
}
