package com.android.altlang.dap.trace

import com.android.altlang.dap.tabkit.DapDebuggerTab
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.icons.AllIcons
import com.intellij.ide.setToolTipText
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.content.Content
import com.intellij.ui.table.JBTable
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.ComponentOrientation
import java.awt.Dimension
import java.awt.Font
import java.awt.datatransfer.StringSelection
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener
import javax.swing.table.TableCellRenderer

/**
 * The "DAP" tab — a live trace of every Debug Adapter Protocol message,
 * with a search bar, an auto-scroll toggle, and a JSON detail pane that
 * shows the full formatted body for whichever row is selected.
 *
 * The view observes [DapTraceModel] via a change listener that coalesces
 * bursts of callbacks into a single `invokeLater` repaint; the selected
 * entry is restored after each refresh.
 *
 * The header owns only the tab title and in-flight dot, while search and DAP
 * actions live in the dedicated row above the request/detail splitter.
 */
class DapTraceTab(internal val model: DapTraceModel) {

    private val panel: JComponent
    private val table: JBTable

    private val jsonDetail: JBTextArea
    private val detailHeader: DapTraceDetailHeader
    private val detailPanel: JPanel
    private val searchField: SearchTextField
    private val splitter: OnePixelSplitter
    private val cellRenderer: TableCellRenderer

    /**
     * Settings may be unavailable. Every use below is null-safe and falls back to a default, such
     * as auto-scroll on, logging off, or a 0.6 split.
     */
    internal val settings: DapTraceSettings? =
        runCatching { DapTraceSettings.getInstance() }.getOrNull()

    /** Entries currently shown in the table, in row order. */
    @Volatile
    internal var rows: List<DapTraceEntry> = emptyList()

    // Remembered selection by entry id so we can restore it across repaints
    // even when row order changes (appends + filter swaps).
    private var selectedEntryId: Int? = null

    /** True while a repaint rewrites the table, so selection events are ignored. */
    private var updatingTable = false

    fun register(ui: RunnerLayoutUi): Content {
        val baseIcon = AllIcons.Actions.ProfileMemory
        val overlayIcon = InFlightOverlayIcon(baseIcon)
        val content = DapDebuggerTab.register(ui, CONTENT_ID, "DAP", baseIcon, panel, table)
        // Icon changes are posted with invokeLater so the content is only touched on the UI
        // thread.
        model.addInFlightChangeListener { inFlight ->
            application.invokeLater { content.icon = if (inFlight) overlayIcon else baseIcon }
        }
        // The initial repaint shows entries recorded before the tab was registered.
        repaintFromModel()
        return content
    }

    /**
     * This brings the tab forward when a ui is given, then selects and scrolls to the target row.
     * The filter is cleared if it hides the target.
     */
    fun selectEntry(target: DapTraceEntry, ui: RunnerLayoutUi? = null) {
        application.invokeLater {
            // Without a RunnerLayoutUi, skip content selection entirely.
            ui?.findContent(CONTENT_ID)?.let { ui.selectAndFocus(it, false, false) }
            var index = rows.indexOfFirst { it.id == target.id }
            if (index < 0) {
                // The active filter hides the target row; clear it so the
                // selection still lands on the target row.
                searchField.text = ""
                // The model is refreshed directly here rather than through the coalesced repaint,
                // so the target's index is known in this same UI-thread task.
                model.setFilter("")
                rows = model.snapshot()
                tableModel.fireTableDataChanged()
                index = rows.indexOfFirst { it.id == target.id }
            }
            if (index in 0 until table.rowCount) {
                table.setRowSelectionInterval(index, index)
                table.scrollRectToVisible(table.getCellRect(index, 0, true))
                // This repeats the update that the selection listener may already have made. It is
                // harmless because an unchanged entry id skips the rewrite.
                onSelectionChanged()
            }
        }
    }

    /** Checkbox in the search row; mirrors [DapTraceSettings.logToIdea]. */
    private val logToIdeaCheckbox: JBCheckBox

    /** Whether the table follows the newest message as it arrives. */
    @Volatile
    private var autoScroll: Boolean = settings?.autoScroll ?: true

    /** Coalesces high-frequency change events into one invokeLater per frame. */
    private val isRepaintPending = AtomicBoolean(false)

    /** `HH:mm:ss.SSS` with US locale so digits don't flip with region settings. */
    internal val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * Property initializers and init run in textual order, so everything the init block reads
     * (tableModel, autoScroll, isRepaintPending, settings) is declared above it.
     */
    private val tableModel: DapTraceTableModel = DapTraceTableModel(this)

    /** The DAP action toolbar, kept so its target component can be set once the panel exists. */
    private var toolbar: ActionToolbar? = null

    init {
        cellRenderer = DapTraceCellRenderer(this)
        table = JBTable(tableModel).apply {
            emptyText.text = "No DAP messages recorded yet."
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
            autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN
            setDefaultRenderer(Any::class.java, cellRenderer)
            selectionModel.addListSelectionListener { onSelectionChanged() }
        }

        jsonDetail = JBTextArea().apply {
            isEditable = false
            // The monospaced font keeps the default font's size.
            font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
            border = JBUI.Borders.empty(DETAIL_PADDING)
        }

        detailHeader = DapTraceDetailHeader().apply {
            border = JBUI.Borders.empty(HEADER_PADDING_V, HEADER_PADDING_H)
            font = font.deriveFont(Font.BOLD)
        }

        detailPanel = JPanel(BorderLayout()).apply {
            minimumSize = Dimension(PANE_MIN_WIDTH, PANE_MIN_HEIGHT)
            add(detailHeader, BorderLayout.NORTH)
            add(JBScrollPane(jsonDetail).apply { minimumSize = Dimension(PANE_MIN_WIDTH, PANE_MIN_HEIGHT) }, BorderLayout.CENTER)
        }

        searchField = SearchTextField(true).apply {
            textEditor.emptyText.text = "Filter DAP events (matches summary and JSON)..."
        }
        // Seed the filter + field from persistent settings so the user's last
        // search (e.g. `breakpoint`) is still applied after an IDE restart.
        val initialFilter = settings?.filter.orEmpty()
        // An empty persisted filter leaves the model's filter as it is.
        if (initialFilter.isNotEmpty()) {
            searchField.text = initialFilter
            model.setFilter(initialFilter)
        }
        searchField.addDocumentListener(SearchDocumentListener(this, searchField))

        logToIdeaCheckbox = JBCheckBox("Log to idea.log", settings?.logToIdea ?: false).apply {
            setToolTipText(HtmlChunk.text("Write every DAP message to idea.log as one INFO line"))
            border = JBUI.Borders.empty(0, CHECKBOX_PADDING_LEFT, 0, CHECKBOX_PADDING_RIGHT)
            addActionListener { settings?.logToIdea = isSelected }
        }
        splitter = OnePixelSplitter(false, settings?.splitterProportion ?: DapTraceSettings.DEFAULT_SPLITTER_PROPORTION).apply {
            // This lets the user drag the divider past the 80x50 minimum sizes set on both panes.
            setHonorComponentsMinimumSize(false)
            firstComponent = JBScrollPane(table).apply { minimumSize = Dimension(PANE_MIN_WIDTH, PANE_MIN_HEIGHT) }
            secondComponent = detailPanel
            // Persist user drags back to settings so we can restore on next open.
            addPropertyChangeListener("proportion") { event ->
                val newProportion = (event.newValue as? Float) ?: proportion
                // Only proportions inside SPLITTER_RANGE are persisted, so an out-of-range drag
                // isn't restored on the next open.
                if (newProportion in DapTraceSettings.SPLITTER_RANGE) {
                    settings?.splitterProportion = newProportion
                }
            }
        }

        panel = JPanel(BorderLayout()).apply {
            add(buildTopBar(), BorderLayout.NORTH)
            add(splitter, BorderLayout.CENTER)
        }

        toolbar?.setTargetComponent(panel)
        initTableColumns()
        model.addChangeListener { repaintFromModel() }
    }

    /**
     * Applies the time column's minimum and persisted width, and saves the
     * width back to settings when the user resizes it.
     */
    private fun initTableColumns() {
        val timeColumn = table.columnModel.getColumn(Column.TIME.ordinal)
        timeColumn.minWidth = TIME_COLUMN_MIN_WIDTH
        // A persisted width below the minimum is raised to it. For example, a stored 100 becomes
        // 135.
        timeColumn.preferredWidth = maxOf(settings?.timeColumnWidth ?: TIME_COLUMN_MIN_WIDTH, TIME_COLUMN_MIN_WIDTH)
        table.columnModel.addColumnModelListener(object : TableColumnModelListener {
            override fun columnMarginChanged(e: javax.swing.event.ChangeEvent) {
                val width = table.columnModel.getColumn(Column.TIME.ordinal).width
                // Margin changes fire continuously during a drag. Widths below the minimum are not
                // saved.
                if (width >= TIME_COLUMN_MIN_WIDTH) settings?.timeColumnWidth = width
            }

            override fun columnAdded(e: TableColumnModelEvent) = Unit

            override fun columnRemoved(e: TableColumnModelEvent) = Unit

            override fun columnMoved(e: TableColumnModelEvent) = Unit

            override fun columnSelectionChanged(e: javax.swing.event.ListSelectionEvent) = Unit
        })
    }

    private fun buildTopBar(): JComponent {
        val toolbarSide = JPanel(BorderLayout()).apply {
            add(logToIdeaCheckbox, BorderLayout.WEST)
            buildToolbar()?.let { add(it.component, BorderLayout.EAST) }
        }
        return JPanel(BorderLayout()).apply {
            add(searchField, BorderLayout.CENTER)
            add(toolbarSide, BorderLayout.EAST)
        }
    }

    private fun buildToolbar(): ActionToolbar? {
        // ActionManager may be unavailable; build the top bar without a
        // toolbar rather than failing the tab on mount.
        val manager = runCatching { ActionManager.getInstance() }.getOrNull() ?: return null
        val group = DefaultActionGroup().apply {
            add(object : ToggleAction(
                "Auto-Scroll",
                "Scroll to the newest message as it arrives",
                AllIcons.RunConfigurations.Scroll_down,
            ) {
                // The update only reads the volatile autoScroll field, so it can run on a
                // background thread.
                override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
                override fun isSelected(e: AnActionEvent): Boolean = autoScroll
                override fun setSelected(e: AnActionEvent, state: Boolean) {
                    autoScroll = state
                    settings?.autoScroll = state
                }
            })
            add(object : AnAction(
                "Copy JSON",
                "Copy the selected message's JSON to the clipboard",
                AllIcons.Actions.Copy,
            ) {
                override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
                override fun actionPerformed(e: AnActionEvent) {
                    // getOrNull returns null for selectedRow -1, which means nothing is selected,
                    // so the action does nothing.
                    val entry = rows.getOrNull(table.selectedRow) ?: return
                    CopyPasteManager.getInstance().setContents(StringSelection(entry.formattedJson))
                }
            })
            add(object : AnAction(
                "Clear Log",
                "Clear the DAP trace; the session-configuration row stays",
                AllIcons.Actions.GC,
            ) {
                override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
                override fun actionPerformed(e: AnActionEvent) {
                    // The table refresh comes from the model's change listener. The detail pane is
                    // reset here because an empty table produces no selection change while a row
                    // is kept.
                    model.clear()
                    jsonDetail.text = ""
                    detailHeader.text = SELECT_PROMPT
                }
            })
        }
        return manager.createActionToolbar("DebuggerToolbar", group, true).also {
            toolbar = it
        }
    }

    /**
     * Internal test hook so behavioral tests can verify that
     * row selection drives the JSON detail pane contents.
     */
    internal fun getSelectedEntryForTest(): DapTraceEntry? = rows.getOrNull(table.selectedRow)

    /** Internal test hook for the JSON detail text. */
    internal fun getJsonDetailTextForTest(): String = jsonDetail.text

    private fun onSelectionChanged() {
        // This ignores the transient selection events produced while repaintFromModel rebuilds the
        // table.
        if (updatingTable) return
        val entry = rows.getOrNull(table.selectedRow)
        if (entry != null) {
            // Repeated calls for the same entry keep the user's caret and scroll position in the
            // JSON instead of resetting them on every repaint.
            if (selectedEntryId != entry.id) {
                selectedEntryId = entry.id
                detailHeader.text = entry.summary
                jsonDetail.text = entry.formattedJson
                // The caret is moved to the start so a newly selected message shows the top of its
                // JSON.
                jsonDetail.caretPosition = 0
            }
        } else {
            selectedEntryId = null
            detailHeader.text = SELECT_PROMPT
            jsonDetail.text = ""
        }
    }

    private fun repaintFromModel() {
        // Coalesce: only schedule a fire if one isn't already in flight -
        // otherwise a burst of messages would queue up one repaint each.
        if (!isRepaintPending.compareAndSet(false, true)) return
        application.invokeLater {
            // The pending flag is cleared before the snapshot is taken, so a model change that
            // arrives while this block runs schedules one more repaint instead of being lost.
            isRepaintPending.set(false)
            val snapshot = model.snapshot()
            val previousSize = rows.size
            // Remember which entry the user was viewing so selection survives
            // a full table refresh (e.g. when the filter changes).
            val previousId = rows.getOrNull(table.selectedRow)?.id ?: selectedEntryId

            // fireTableDataChanged drops the table selection, and the resulting selection events
            // would otherwise reset selectedEntryId and blank the detail pane before the previous
            // row can be reselected.
            updatingTable = true
            try {
                rows = snapshot
                tableModel.fireTableDataChanged()

                if (previousId != null) {
                    val match = rows.indexOfFirst { it.id == previousId }
                    // The bounds check also rejects -1 when the remembered entry is no longer in
                    // the snapshot.
                    if (match in 0 until table.rowCount) {
                        table.setRowSelectionInterval(match, match)
                    }
                }
            } finally {
                updatingTable = false
            }
            // This runs after the flag is reset so the detail pane reflects the final selection.
            // If the same entry is still selected, the id check leaves the text and caret
            // untouched. If it was filtered out, the pane resets to the prompt.
            onSelectionChanged()

            // Follow the tail when auto-scroll is on and the row count changed.
            if (autoScroll && rows.isNotEmpty() && rows.size != previousSize) {
                // The scroll only happens when the row count changed, so a refresh that keeps the
                // count leaves the user's scroll position alone.
                table.scrollRectToVisible(table.getCellRect(rows.lastIndex, 0, true))
            }
        }
    }

    enum class Column(val title: String) {
        TIME("Time"),
        SUMMARY("Summary"),
    }

    companion object {
        /** Content id of the "DAP" tab. */
        const val CONTENT_ID: String = "dap-trace"

        /** Placeholder shown in the detail header before the user selects a row. */
        private const val SELECT_PROMPT: String = "Select a message to inspect JSON"

        /** Smallest width of the time column. */
        private const val TIME_COLUMN_MIN_WIDTH: Int = 135

        /** Minimum size of the table and detail panes. */
        private const val PANE_MIN_WIDTH: Int = 80

        private const val PANE_MIN_HEIGHT: Int = 50

        /** Inset around the raw JSON so the first `{` doesn't hug the border. */
        private const val DETAIL_PADDING: Int = 6

        /** Vertical / horizontal inset for the one-line summary header. */
        private const val HEADER_PADDING_V: Int = 4
        private const val HEADER_PADDING_H: Int = 6

        /** Spacing between the search field and the Log-to-idea checkbox + toolbar. */
        private const val CHECKBOX_PADDING_LEFT: Int = 8
        private const val CHECKBOX_PADDING_RIGHT: Int = 4
    }
}

private class DapTraceDetailHeader : JBLabel() {

    /**
     * The header is always laid out left-to-right, whatever the component or locale orientation.
     */
    override fun getComponentOrientation(): ComponentOrientation = ComponentOrientation.LEFT_TO_RIGHT
}
