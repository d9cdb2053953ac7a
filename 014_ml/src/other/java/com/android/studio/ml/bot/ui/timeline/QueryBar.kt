/*
 * Builds the Swing panel for composing and sending a chat query: a text area on top, a scaled gap,
 * and a toolbar with history and submit actions in the bottom-right corner. Both the submit button
 * and the text area's own submit path go through submitQuery. It checks two atomic flags,
 * non-blank text and parent permission, then passes the query to the callback and clears the text.
 * Every change to either flag forces an immediate toolbar update, so the button's enabled state
 * follows them. Queries staged through the project's BotToolWindowService replace the current text
 * and move focus and cursor to its end.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.RoundedRectangleBorder
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.setDefaultButtonStyle
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.whenMousePressed
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.JButtonAction
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.Box
import javax.swing.JButton
import javax.swing.border.Border
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Contains the chat query bar: where the user will enter the message to send to Studio Bot.
 */
class QueryBar(
  project: Project,
  private val disposable: Disposable,
  scope: CoroutineScope,
  internal val settings: StudioBotAppSettings,
  private val onQuerySubmit: (BotTimelineQuery) -> Unit
) : BorderLayoutPanel(8, 0) {

  /**
   * Submit button action; createButton applies the default button style and caps the height at 26
   * while leaving the width unbounded.
   */
  private val submitAction = object : JButtonAction(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text")) {

    // Update runs on a background thread; it reads only the atomic flags behind canSubmitQuery.
    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
      super.update(e)
      // Enabled only when the text is not blank and the parent has allowed submitting, e.g. "  "
      // keeps it disabled.
      e.presentation.isEnabled = canSubmitQuery
    }

    override fun actionPerformed(e: AnActionEvent) {
      submitQuery(getBotTimelineQuery())
    }

    override fun createButton(): JButton {
      return JButton().apply {
        setDefaultButtonStyle(this)
        maximumSize = JBDimension(Int.MAX_VALUE, 26)
      }
    }
  }

  /**
   * The history provider re-reads settings.queryHistory on each call, so it reflects the current
   * settings. Each text change updates isQueryNotBlank, which in turn refreshes the toolbar.
   */
  internal val queryTextArea = QueryTextArea(
    inputHistoryProvider = { settings.queryHistory.map { InputHistoryEntry.from(it) } },
    parentDisposable = disposable,
    onTextChanged = {
      isQueryNotBlank.set(it.isNotBlank())
    },
    onQuerySubmit = {
      submitQuery(getBotTimelineQuery())
    }
  )

  private val historyAction = HistoryAction(
    queryBar = this,
    title = SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"),
    icon = AllIcons.Vcs.History
  )

  /**
   * Starts false, so submit is disabled until non-blank text is entered.
   */
  private val isQueryNotBlank = AtomicBooleanProperty(false)

  /**
   * Whether the parent has readied the QueryBar for submission.
   */
  private val _parentAllowsSubmitting = AtomicBooleanProperty(false)

  init {
    border = createBorder()
    whenMousePressed { queryTextArea.requestFocus() }
    // The border is rebuilt after look-and-feel changes so its colors and sizes match the new
    // theme.
    afterLaFChanges(disposable) {
      border = createBorder()
      repaint()
    }

    addToTop(queryTextArea)
    // Vertical gap between the text area and the toolbar, scaled for the current display.
    addToCenter(Box.createVerticalStrut(JBUI.scale(StudioBotUi.Metrics.Timeline.QueryBar.textToolbarGapHeight)))

    val actions = createActionToolbar()
    // Nesting the toolbar as the bottom of a right-aligned, transparent panel pins it to the
    // bottom-right corner.
    addToBottom(BorderLayoutPanel().apply {
      isOpaque = false
      addToRight(BorderLayoutPanel().apply {
        isOpaque = false
        addToBottom(actions.component)
      })
    })

    queryTextArea.requestFocus()

    val service = project.service<BotToolWindowService>()
    // Null requests are dropped; onEach sits upstream of flowOn(EDT), so stageQuery runs on the
    // EDT, and collection lasts as long as the given scope.
    service.stageQueryRequests
      .filterNotNull()
      .onEach {
        // Logs at most the first 250 characters of the query.
        thisLogger().debug("setQuery request received: ${it.query.take(250)}...")
        stageQuery(BotTimelineQuery(it.query))
      }
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)
  }

  /**
   * Gets the [BotTimelineQuery] represented by the current text in the [queryTextArea].
   */
  fun getBotTimelineQuery(): BotTimelineQuery = BotTimelineQuery(queryTextArea.text, emptyList())

  /**
   * Both conditions must hold: the parent's permission and non-blank text.
   */
  private val canSubmitQuery: Boolean
    get() = isQueryNotBlank.get() && _parentAllowsSubmitting.get()

  /**
   * Exposes only the parent's permission flag; the text check stays internal to canSubmitQuery.
   */
  var canSubmit: Boolean
    get() = _parentAllowsSubmitting.get()
    set(value) { _parentAllowsSubmitting.set(value) }

  private fun createBorder(): Border =
    JBUI.Borders.compound(
      JBUI.Borders.empty(StudioBotUi.Metrics.Timeline.QueryBar.margins),
      QueryBarBorder()
    )

  private fun createActionToolbar(): ActionToolbar {
    val manager = ActionManager.getInstance()
    val group =
      DefaultActionGroup().apply {
        addAction(historyAction)
        addAction(submitAction)
      }

    // Horizontal toolbar whose target component is this panel, so its actions are updated against
    // the query bar's context.
    val actionToolbar = manager.createActionToolbar("StudioBot.QueryBar", group, true).apply {
      component.putClientProperty("ActionToolbarImpl.importantToolbar", true)
      component.isOpaque = false
      disableReservePlaceAutoPopupIcon()
      useNoWrapLayoutPolicy()
      component.isOpaque = false
      component.border = null
      setTargetComponent(this@QueryBar)
    }

    // Observes on changes to the state of the query box to enable/disable the button.
    _parentAllowsSubmitting.afterChange(disposable) { actionToolbar.updateActionsImmediately() }
    // Without these listeners the button's enabled state would lag until the toolbar's next
    // scheduled update.
    isQueryNotBlank.afterChange(disposable) { actionToolbar.updateActionsImmediately() }
    return actionToolbar
  }

  private fun submitQuery(query: BotTimelineQuery) {
    // The guard is needed because the text area's submit path does not go through the button's
    // enabled state.
    if (!canSubmitQuery) {
      return
    }
    onQuerySubmit(query)
    clearQuery()
  }

  private fun stageQuery(query: BotTimelineQuery) {
    // Clears before writing the staged text, then focusQueryArea puts the caret after the last
    // character.
    clearQuery()
    queryTextArea.text = query.query
    focusQueryArea()
  }

  internal fun clearQuery() {
    queryTextArea.text = ""
  }

  override fun requestFocus() = queryTextArea.requestFocus()

  private fun focusQueryArea() {
    queryTextArea.requestFocus()
    queryTextArea.placeCursorAtEndOfText()
  }

  /**
   * Rounded border drawn with the query bar's inset, corner radius, fill, stroke color and stroke
   * width.
   */
  private class QueryBarBorder : RoundedRectangleBorder(
    inset = StudioBotUi.Metrics.Timeline.QueryBar.insets,
    arc = StudioBotUi.Metrics.Timeline.QueryBar.cornerRadius,
    fill = StudioBotUi.Colors.Timeline.QueryBar.background,
    stroke = StudioBotUi.Colors.Timeline.QueryBar.border,
    strokeWidth = StudioBotUi.Metrics.Timeline.QueryBar.strokeWidth
  )
}
