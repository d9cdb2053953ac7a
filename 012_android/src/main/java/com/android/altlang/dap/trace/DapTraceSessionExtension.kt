package com.android.altlang.dap.trace

import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunnerLayoutUi

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * [DapSessionExtension] attaching a wire-level trace participant to each DAP session.
 *
 * The trace is shown in a tab registered into the session's [com.intellij.execution.ui.RunnerLayoutUi].
 * Wire capture is owned by this participant (one observer of [DapSessionContext.wireMessages] per
 * attached session).
 */
class DapTraceSessionExtension : DapSessionExtension {

  override fun attach(context: DapSessionContext): DapSessionParticipant =
    Participant(context)

  /**
   * @param context the context of the DAP session this participant is attached to.
   */
  class Participant(context: DapSessionContext) : DapSessionParticipant {
    internal val model = DapTraceModel { DapTraceSettings.getInstance().logToIdea }
    private var tab: DapTraceTab? = null
    // Captured in [registerTabs] so the console entry handler can select the entry in this session's tab.
    private var layoutUi: RunnerLayoutUi? = null

    init {
      // Recorded before the collector starts, so the session row comes before every wire row.
      model.recordSession(context.sessionDescription)
      // Mirror wire traffic into the model; the UI tab reflects whatever was recorded.
      // UNDISPATCHED runs collection eagerly until the first genuine suspension, so the collector is already
      // subscribed before the next message is published.
      context.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
          context.wireMessages.collect { model.onWireMessage(it) }
        } finally {
          // Runs when the collector completes, fails or is cancelled; together with dispose,
          // endSession can be called twice.
          model.endSession()
        }
      }
    }

    override fun registerTabs(ui: RunnerLayoutUi) {
      layoutUi = ui
      tab = DapTraceTab(model).also { it.register(ui) }
    }

    override fun configureConsole(console: ConsoleView) {
      // The tab is read when a link is used, so links do nothing until registerTabs has run.
      DapConsoleHoverLinkInstaller.install(console, model) { entry -> tab?.selectEntry(entry, layoutUi) }
    }

    override fun dispose() {
      // Ends the session even while the collecting coroutine is still running.
      model.endSession()
    }
  }
}
