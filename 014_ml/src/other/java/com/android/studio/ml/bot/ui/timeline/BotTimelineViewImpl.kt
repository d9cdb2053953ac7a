/*
 * Implements the timeline view with a child disposable and coroutine scope, and hands shared flows
 * to the wrapper panel. Each command goes both into a replaying flow that the panels can collect
 * and straight to the wrapper on the EDT. The busy state and submitted queries travel through
 * flows that are emitted from coroutines in that scope.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class BotTimelineViewImpl(
  project: Project,
  parentDisposable: Disposable,
  override val settings: StudioBotAppSettings,
) : BotTimelineView {
  private val disposable = Disposer.newDisposable(parentDisposable, "BotTimelineView")
  private val scope = disposable.createCoroutineScope(extraContext = CoroutineName("Sml.TimelineView"))
  /**
   * Replays the last 16 commands to collectors that start late.
   */
  private val commands = MutableSharedFlow<TimelineUiCommand>(replay = MAX_VISIBLE_MESSAGES_COUNT)
  private val _isBusy = MutableStateFlow(false)
  private val _onUserQuerySubmit = MutableSharedFlow<BotTimelineQuery>()
  override val onUserQuerySubmit = _onUserQuerySubmit.asSharedFlow()

  override val component =
    BotTimelineWrapperPanel(
      project,
      disposable,
      scope,
      settings,
      commands,
      _isBusy,
      onUserQuerySubmit = { query ->
        scope.launch { _onUserQuerySubmit.emit(query) }
      },
    )

  override var isBusy: Boolean
    get() = _isBusy.value
    set(value) {
      // The value is emitted in a coroutine, so the getter may still return the old value right
      // after a set.
      scope.launch { _isBusy.emit(value) }
    }

  override fun onNavigateAway() {
    Disposer.dispose(disposable)
    scope.cancel("Navigating away")
  }

  override fun sendCommand(command: TimelineUiCommand) {
    commands.tryEmit(command)
    // handleCommand requires the EDT, hence the EDT dispatcher. This path only swaps between the
    // loading and timeline panels.
    scope.launch(Dispatchers.EDT) { component.handleCommand(command) }
  }
}
