/*
 * Provides a panel where the user types SQL against a loaded trace, runs it through a presenter
 * and sees paged results, errors and timing. The panel is the presenter's view. The Run button,
 * the Ctrl/Cmd+Enter shortcut and a double click on a history row all call presenter.runQuery. The
 * presenter answers through onStateChanged, which moves itself onto the event dispatch thread and
 * then swaps the Run/Stop card, the hint and time labels, and the results table. A history popup
 * lists saved queries with edit, delete and re-run actions, and an optional AI button generates
 * queries when a feature flag and the AI service allow it.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.ai.perfetto.PerfettoAiService
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.query.PerfettoSqlHistory
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.TraceSqlRunner
import com.android.tools.sherlock.common.system.utils.FeatureFlags
import com.android.tools.sherlock.common.system.views.perfetto.trace.AiPromptPopup
import com.android.tools.sherlock.common.system.views.perfetto.trace.bindToAiAvailability
import com.android.tools.sherlock.common.system.views.perfetto.trace.createAiButton
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import org.jetbrains.annotations.VisibleForTesting

/**
 * The shell panel for SQL query execution.
 *
 * Owns the query editor, whose text is seeded from and written back to
 * [QueryShellPresenter.draftQueryText] on creation/dispose so the user sees their last query
 * after the panel is re-opened. State changes are handled on the EDT.
 */
@Suppress(
    "UnstableApiUsage"
)

/**
 * supportsAiFeatures only decides whether the generate button can be clicked, and
 * onNavigateToSlice is passed straight to the results table.
 */
@StabilityInferred(parameters = 0)
class QueryShellPanel(
    private val project: Project,
    private val qe: QueryEngine,
    private val supportsAiFeatures: Boolean,
    val onNavigateToSlice: ((Long) -> Unit)? = null,
    private val traceState: PerfettoTraceState? = null,
) : JBPanel<QueryShellPanel>(BorderLayout()), Disposable, QueryShellView {

    companion object {
        /**
         * Used only as the fallback width for the history popup when the panel has no root pane,
         * giving a popup 1500 * 0.8 = 1200 pixels wide.
         */
        private const val DIALOG_WIDTH = 1500

        /**
         * JBSplitter stores the divider proportion under this key, so the editor/results split is
         * remembered between openings.
         */
        private const val SPLITTER_PROPORTION_KEY = "ViewQueryShellDialog.SplitterProportion"

        // Vertical split: top is the editor panel, bottom is the results panel.
        private const val SPLITTER_DEFAULT_PROPORTION = 0.3f

        private const val HISTORY_POPUP_TITLE = "Query History"

        private const val HISTORY_POPUP_HINT = "Double click to re-run"

        private const val HISTORY_POPUP_EDIT_ACTION_TITLE = "Edit Query"

        private const val HISTORY_POPUP_EDIT_ACTION_DESC = "Insert this query into the editor"

        private const val GENERATE_POPUP_TITLE = "Generate Query"

        private const val GENERATE_POPUP_TOOLTIP = "Generate SQL query using AI"

        private const val GENERATE_POPUP_TOOLTIP_NOT_SUPPORTED =
            "AI Query Generation is currently only supported for System Traces"

        private const val GENERATE_POPUP_PROMPT =
            "Enter description (e.g., 'Find all slices containing Binder" +
                " sorted by duration'):"

        private const val GENERATE_POPUP_SUBMIT = "Submit"

        private const val GENERATE_POPUP_WARNING =
            "Experimental: AI-generated queries may need verification."

        // Upper bound on the history popup's scrollable height; The list scrolls internally when
        // the content exceeds this.
        private const val HISTORY_POPUP_MAX_HEIGHT = 400

        // Popup width as a fraction of the root pane's width so it scales with the window.
        private const val HISTORY_POPUP_WIDTH_RATIO = 0.8

        // Extra vertical padding added to the popup's height.
        private const val HISTORY_POPUP_HEIGHT_PADDING = 20

        // Horizontal gap between items in the action bar.
        private const val ACTION_BAR_GAP = 5

        private const val RUN_QUERY_BUTTON_TEXT = "Run Query"

        private const val STOP_QUERY_BUTTON_TEXT = "Stop"

        /**
         * Picks "Cmd" on macOS and "Ctrl" elsewhere, so the tooltip reads for example "Run Query
         * (Cmd+Enter)" on a Mac.
         */
        private val MODIFIER_KEY_TEXT = if (SystemInfo.isMac) "Cmd" else "Ctrl"

        private val RUN_QUERY_TOOLTIP = "$RUN_QUERY_BUTTON_TEXT ($MODIFIER_KEY_TEXT+Enter)"

        private val STOP_QUERY_TOOLTIP =
            "$STOP_QUERY_BUTTON_TEXT ($MODIFIER_KEY_TEXT+S)"

        private val RUN_QUERY_SHORTCUT_HINT = "or press $MODIFIER_KEY_TEXT+Enter"

        private val STOP_QUERY_SHORTCUT_HINT = "or press $MODIFIER_KEY_TEXT+S"
    }

    /**
     * The presenter gets this panel as its view and an executor that posts work through
     * application.invokeLater.
     */
    private val presenter =
        QueryShellPresenter(
            qe,
            this,
            { command -> application.invokeLater(command) },
        )

    @VisibleForTesting
    val queryEditor = ViewQueryShellSqlEditor.create(project)

    /**
     * Page changes in the table go to the presenter, which answers with a new ShowingResult state
     * for the requested page.
     */
    private val resultsTablePanel = SqlResultTablePanel(onNavigateToSlice) { page ->
        presenter.changePage(page)
    }

    // Elapsed time display for query execution.
    @VisibleForTesting val timeLabel = JLabel()

    @VisibleForTesting
    val submitButton =
        JButton(RUN_QUERY_BUTTON_TEXT, AllIcons.Actions.Execute).apply {
            toolTipText = RUN_QUERY_TOOLTIP
        }
    @VisibleForTesting
    val cancelButton =
        JButton(STOP_QUERY_BUTTON_TEXT, AllIcons.Actions.Suspend).apply {
            toolTipText = STOP_QUERY_TOOLTIP
        }

    @VisibleForTesting
    val historyButton = JButton("History", AllIcons.Vcs.History)

    /**
     * Holds the Run and Stop buttons as cards named "RUN" and "STOP". onStateChanged switches
     * between them by these exact names, so the names must stay in step with the add calls in
     * createActionBar.
     */
    private val buttonPanel = JPanel(CardLayout())

    /**
     * Shows the keyboard hint for whichever button is visible. Its text is set on every state
     * change.
     */
    private val shortcutLabel = JLabel()

    init {
        // Restore last seen query
        QueryShellPresenter.draftQueryText?.let { draft ->
            if (draft.isNotEmpty()) {
                // Changing the editor document needs write access, hence the write action. A null
                // or empty draft leaves the editor as created.
                application.runWriteAction {
                    queryEditor.document.setText(draft)
                }
            }
        }

        val splitter = JBSplitter(true, SPLITTER_PROPORTION_KEY, SPLITTER_DEFAULT_PROPORTION)
        splitter.firstComponent = createInputPanel()
        splitter.secondComponent = resultsTablePanel
        add(splitter, BorderLayout.CENTER)
        // The run shortcut is registered here on the whole panel and again on the editor in
        // createInputPanel. The cancel shortcut is registered only on the panel.
        registerRunQueryShortcut(this)
        registerCancelShortcut(this)

        // Renders the presenter's starting state once, so the visible card, the hint and the
        // button states match it before any query runs.
        onStateChanged(presenter.state)
    }

    private fun createInputPanel(): JComponent {
        val inputPanel = JPanel(BorderLayout())
        inputPanel.add(createActionBar(), BorderLayout.NORTH)
        inputPanel.add(queryEditor, BorderLayout.CENTER)

        // Add listener to run query with Ctrl/Cmd + Enter
        registerRunQueryShortcut(queryEditor)
        return inputPanel
    }

    private fun createActionBar(): JComponent {
        val actionBar = JPanel(BorderLayout())
        actionBar.border = JBUI.Borders.empty(5, 0)

        val leftActions = JPanel(FlowLayout(FlowLayout.LEFT, ACTION_BAR_GAP, 0))

        // Reads the editor text at click time, so the query that runs is whatever is typed at that
        // moment, not the saved draft.
        submitButton.addActionListener {
            val text = queryEditor.text
            presenter.runQuery(text)
        }

        // Make the Run button the root pane's default button.
        application.invokeLater {
            try {
                rootPane?.defaultButton = submitButton
            } catch (_: Exception) {
                // Ignore if rootPane default button assignment fails.
            }
        }

        // Starts disabled and is only enabled by the Running state. In every other state it is
        // hidden behind the RUN card.
        cancelButton.isEnabled = false
        cancelButton.addActionListener { presenter.cancelQuery() }

        // Same footprint so the panel doesn't jump when toggling between buttons.
        buttonPanel.add(submitButton, "RUN")
        buttonPanel.add(cancelButton, "STOP")

        leftActions.add(buttonPanel)
        leftActions.add(shortcutLabel)

        val rightActions = JPanel(FlowLayout(FlowLayout.RIGHT, ACTION_BAR_GAP, 0))

        timeLabel.border = JBUI.Borders.emptyRight(ACTION_BAR_GAP)

        // Only create the generate button when the feature flag is on and the AI service exists.
        val aiService = PerfettoAiService.getInstance(project)
        // Null when the flag is off or no AI service exists for the project. In that case nothing
        // is added to the right-hand actions.
        val generateButton: JButton? =
            if (FeatureFlags.queryGenerationEnabled.get() && aiService != null)
                createGenerateButton(aiService)
            else null

        val copyButton = JButton("Copy Query", AllIcons.Actions.Copy)
        copyButton.toolTipText = "Copy Query"
        // The StringSelection serves as both the clipboard contents and their owner.
        copyButton.addActionListener {
            val selection = StringSelection(queryEditor.text)
            Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
        }

        historyButton.toolTipText = "Query History"
        historyButton.addActionListener { showHistoryPopup(historyButton) }

        rightActions.add(timeLabel)
        generateButton?.let { rightActions.add(it) }
        rightActions.add(copyButton)
        rightActions.add(historyButton)

        actionBar.add(leftActions, BorderLayout.WEST)
        actionBar.add(rightActions, BorderLayout.EAST)

        return actionBar
    }

    private fun registerRunQueryShortcut(component: JComponent) {
        val runAction =
            object : DumbAwareAction() {
                override fun actionPerformed(e: AnActionEvent) {
                    val text = queryEditor.text
                    presenter.runQuery(text)
                }
            }
        runAction.registerCustomShortcutSet(CommonShortcuts.getCtrlEnter(), component)
    }

    private fun registerCancelShortcut(component: JComponent) {
        val cancelAction =
            object : DumbAwareAction() {
                override fun actionPerformed(e: AnActionEvent) {
                    presenter.cancelQuery()
                }

                // Enables the action only while a query is running, so Ctrl/Cmd+S does nothing
                // when idle.
                override fun update(e: AnActionEvent) {
                    e.presentation.isEnabled = presenter.state is QueryShellPresenter.State.Running
                }
            }
        // Meta maps to Cmd on macOS, matching the "Cmd+S" text shown in the tooltip and hint.
        val mask = if (SystemInfo.isMac) KeyEvent.META_DOWN_MASK else KeyEvent.CTRL_DOWN_MASK
        cancelAction.registerCustomShortcutSet(
            CustomShortcutSet(
                KeyStroke.getKeyStroke(KeyEvent.VK_S, mask)
            ),
            component,
        )
    }

    override fun onStateChanged(state: QueryShellPresenter.State) {
        // The presenter may report from a background thread. The state is re-posted to the EDT and
        // this call returns, so Swing components are only changed on the EDT.
        if (!application.isDispatchThread) {
            application.invokeLater { onStateChanged(state) }
            return
        }
        // Every state except Running shows the RUN card and enables Run. Only Running shows STOP
        // and puts the results table into its running display.
        when (state) {
            is QueryShellPresenter.State.Idle -> {
                (buttonPanel.layout as CardLayout).show(buttonPanel, "RUN")
                submitButton.isEnabled = true
                shortcutLabel.text = RUN_QUERY_SHORTCUT_HINT
                // Keep the previous time label until next run results.
            }
            is QueryShellPresenter.State.Running -> {
                (buttonPanel.layout as CardLayout).show(buttonPanel, "STOP")
                cancelButton.isEnabled = true
                shortcutLabel.text = STOP_QUERY_SHORTCUT_HINT
                timeLabel.text = "Running..."
                timeLabel.icon = AnimatedIcon.Default()
                resultsTablePanel.showRunning()
            }
            is QueryShellPresenter.State.ShowingResult -> {
                (buttonPanel.layout as CardLayout).show(buttonPanel, "RUN")
                submitButton.isEnabled = true
                shortcutLabel.text = RUN_QUERY_SHORTCUT_HINT
                // "%,d" groups digits using the default locale. For example, 1234567 rows in 42 ms
                // reads "Returned 1,234,567 rows in 42 ms" in an English locale.
                val rows = String.format("%,d", state.result.numRows)
                timeLabel.text = "Returned $rows rows in ${state.durationMs} ms"
                timeLabel.icon = null
                resultsTablePanel.showResult(state.result, state.page)
            }
            is QueryShellPresenter.State.ShowingError -> {
                (buttonPanel.layout as CardLayout).show(buttonPanel, "RUN")
                submitButton.isEnabled = true
                shortcutLabel.text = RUN_QUERY_SHORTCUT_HINT
                timeLabel.text = "Failed in ${state.durationMs} ms"
                timeLabel.icon = AllIcons.General.Error
                // The presenter's timeout is passed along so the message can refer to it when the
                // error came from the query timing out.
                resultsTablePanel.showError(
                    TraceSqlRunner.getErrorMessage(state.error, presenter.queryTimeoutSeconds)
                )
            }
        }
    }

    private fun showHistoryPopup(anchor: JComponent) {
        // An empty history returns early, so the History button then does nothing.
        val history = PerfettoSqlHistory.load()
        if (history.isEmpty()) {
            return
        }

        val panel =
            JPanel(VerticalLayout(0)).apply {
                // Solid background on the list container.
                background = JBColor.background()
            }

        // Stays null until the popup is built below. closePopup reads it at call time, so rows
        // created before the popup exists can still close it.
        var popup: JBPopup? = null

        // Closes the popup once it has been created.
        val closePopup: () -> Unit = {
            popup?.cancel()
        }

        // Each query adds a row followed by its separator. deleteRow removes both and re-lays out
        // the list, so no stray separator stays behind.
        history.forEach { query ->
            val separator = JSeparator()
            // Assigned after the row is built so the delete callback can refer to it.
            lateinit var row: JPanel

            val deleteRow: () -> Unit = {
                panel.remove(row)
                panel.remove(separator)
                panel.revalidate()
                panel.repaint()
            }

            row = createHistoryItemRow(query, closePopup, deleteRow)
            panel.add(row)
            panel.add(separator)
        }

        val scrollPane =
            JBScrollPane(panel).apply {
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            }

        // Width example: a 1000-pixel root pane gives 800. Height example: a list 600 pixels tall
        // is capped at 400, and 20 is added for 420. A 100-pixel list gives 120.
        val parentWidth = rootPane?.width ?: DIALOG_WIDTH
        val scrollWidth = (parentWidth * HISTORY_POPUP_WIDTH_RATIO).toInt()
        val scrollHeight = panel.preferredSize.height.coerceAtMost(HISTORY_POPUP_MAX_HEIGHT)
        scrollPane.preferredSize = Dimension(scrollWidth, scrollHeight + HISTORY_POPUP_HEIGHT_PADDING)

        val createdPopup =
            JBPopupFactory.getInstance()
                .createComponentPopupBuilder(scrollPane, null)
                .setTitle(HISTORY_POPUP_TITLE)
                .setAdText(HISTORY_POPUP_HINT, SwingConstants.RIGHT)
                .setResizable(true)
                .setMovable(true)
                .setRequestFocus(true)
                .createPopup()
        popup = createdPopup
        createdPopup.showUnderneathOf(anchor)

        // Deferred until after the popup is shown, so the list starts scrolled to the first entry.
        ApplicationManager.getApplication().invokeLater { scrollPane.verticalScrollBar.value = 0 }
    }

    private fun createGenerateButton(service: PerfettoAiService): JButton {
        val button = createAiButton(GENERATE_POPUP_TITLE)
        // An unsupported trace gets a disabled button with an explanatory tooltip. It gets no
        // click listener and no binding to AI availability.
        if (!supportsAiFeatures) {
            // Only supported on system traces.
            button.isEnabled = false
            button.toolTipText = GENERATE_POPUP_TOOLTIP_NOT_SUPPORTED
            return button
        }
        button.addActionListener { showGeneratePopup(button, service) }
        button.bindToAiAvailability(service.availability, GENERATE_POPUP_TOOLTIP)
        return button
    }

    private fun showGeneratePopup(anchor: JComponent, service: PerfettoAiService) {
        AiPromptPopup.show(
            anchor,
            GENERATE_POPUP_TITLE,
            GENERATE_POPUP_PROMPT,
            GENERATE_POPUP_WARNING,
            GENERATE_POPUP_SUBMIT,
        ) { prompt ->
            service.generateQuery(prompt, qe.file.toNioPath().toString())
        }
    }

    private fun createHistoryItemRow(
        query: String,
        closePopup: () -> Unit,
        deleteRow: () -> Unit,
    ) =
        JPanel(BorderLayout(8, 0)).apply {
            border = JBUI.Borders.empty(8)
            background = JBColor.background()

            val textArea =
                JBTextArea(query).apply {
                    // Caret at 0 keeps the start of a long query in view. Non-editable,
                    // non-focusable and without a highlighter, the area works as a wrapped label
                    // that shows no selection.
                    caretPosition = 0
                    isEditable = false
                    isFocusable = false
                    isOpaque = false
                    lineWrap = true
                    font = queryEditor.font
                    border = JBUI.Borders.empty()
                    highlighter = null
                }

            val actionsPanel =
                JPanel(BorderLayout()).apply {
                    isOpaque = false
                    val editAction =
                        object : DumbAwareAction(
                            HISTORY_POPUP_EDIT_ACTION_TITLE,
                            HISTORY_POPUP_EDIT_ACTION_DESC,
                            AllIcons.Actions.Edit,
                        ) {
                            // Closes the popup first, then replaces the editor text with this
                            // query without running it.
                            override fun actionPerformed(e: AnActionEvent) {
                                closePopup()
                                queryEditor.text = query
                            }
                        }
                    val deleteAction =
                        object : DumbAwareAction("Delete Query", null, AllIcons.Actions.GC) {
                            override fun actionPerformed(e: AnActionEvent) {
                                // Removes the query from stored history and from the open list.
                                // The popup stays open.
                                PerfettoSqlHistory.remove(query)
                                deleteRow()
                            }
                        }

                    val actionGroup = DefaultActionGroup(editAction, deleteAction)
                    val toolbar =
                        ActionManager.getInstance()
                            .createActionToolbar("ViewQueryShellHistoryPopup", actionGroup, false)
                    // Gives the toolbar actions this row's panel as their context component.
                    toolbar.targetComponent = this
                    add(toolbar.component, BorderLayout.NORTH)
                }

            add(textArea, BorderLayout.CENTER)
            add(actionsPanel, BorderLayout.EAST)

            val clickListener =
                object : MouseAdapter() {
                    override fun mousePressed(e: MouseEvent) {
                        // The press that completes a double click closes the popup and runs the
                        // stored query directly. The editor text is left unchanged.
                        if (e.clickCount == 2) {
                            closePopup()
                            presenter.runQuery(query)
                        }
                    }
                }
            addMouseListener(clickListener)
            // The text area covers most of the row, so it needs the same listener for double
            // clicks on the text to reach the handler.
            textArea.addMouseListener(clickListener)
        }

    override fun dispose() {
        // Save latest seen query
        QueryShellPresenter.draftQueryText = queryEditor.text
        resultsTablePanel.dispose()
        presenter.dispose()
    }
}
