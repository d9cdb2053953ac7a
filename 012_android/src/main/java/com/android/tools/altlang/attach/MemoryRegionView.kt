/*
 * Shows the memory regions (libraries) of the selected process in a sortable table backed by
 * MemoryRegionModel, and picks an empty-table message from the rooted flag and the process
 * selection. Every row lookup turns a view index into a model index and checks it against the
 * model's current regions list before use. Selection survives model replacement because it is
 * matched again by pathname. Copy, the context menu and the hover link reach the table through
 * getData and the shared model. Double-clicking a row, or calling openConfigurationEditor, opens a
 * read-only JSON5 document built from that region.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.ProcessInfo
import com.intellij.ide.CopyProvider
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.PopupHandler
import com.intellij.ui.table.JBTable
import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.event.TableModelEvent
import javax.swing.table.TableRowSorter
import kotlinx.coroutines.CoroutineScope

/**
 * linkResolver and scope are used only to build hoverLink.
 */
class MemoryRegionView(
  private val selectedProcess: GraphProperty<ProcessInfo?>,
  private val isDeviceRooted: GraphProperty<Boolean>,
  model: MemoryRegionModel,
  parentDisposable: Disposable? = null,
  linkResolver: DapTargetLinkResolver? = null,
  scope: CoroutineScope? = null,
) : JBTable(model), DataProvider {

  /**
   * The cast fails if a model of another type is set on the table later.
   */
  override fun getModel(): MemoryRegionModel = super.getModel() as MemoryRegionModel

  init {
    // Either property changing picks the message again, and the direct call covers the state at
    // construction.
    isDeviceRooted.afterChange { setInitDefault() }
    selectedProcess.afterChange { setInitDefault() }
    setInitDefault()

    val sorter = TableRowSorter(model)
    // With sortsOnUpdates off, updated rows keep their current sorted position until the sort is
    // applied again.
    sorter.setSortsOnUpdates(false)
    rowSorter = sorter
    columnModel.getColumn(0).setMaxWidth(10)
    columnModel.getColumn(2).setMaxWidth(80)
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    rowSelectionAllowed = true
    columnSelectionAllowed = false
    installContextMenu()
    installDoubleClickListener()
  }

  /**
   * The link column is found through convertColumnIndexToView(1), so the link follows model column
   * 1 even after columns are reordered; rows with no identify query give a null spec.
   */
  internal val hoverLink: TableRowHoverLink =
    TableRowHoverLink(
      table = this,
      resolver = linkResolver,
      scope = scope,
      columnIndexForViewRow = { _ -> convertColumnIndexToView(1) },
      specForModelRow = { modelRow ->
        model.identifyQueryFor(modelRow)?.let { RowTargetSpec.Identify(it) }
      },
    )

  internal fun computeHoverLinkBounds(viewRow: Int): Rectangle? =
    hoverLink.computeHoverLinkBounds(viewRow)

  /**
   * Selected view rows are mapped to model rows, and both range filters drop stale indices, for
   * example a selection left past the end after the model shrinks.
   */
  fun getSelectedMemoryRegionRows(): List<MemoryRegionModel.MemoryRegionRow> {
    val rows = model.regions.get()
    return selectedRows
      .filter { it in 0..<rowCount }
      .map { convertRowIndexToModel(it) }
      .filter { it in rows.indices }
      .map { rows[it] }
  }

  fun copySelectedRowsToClipboard() {
    val selectedRows = getSelectedMemoryRegionRows()
    // With nothing selected, the clipboard keeps its old contents.
    if (selectedRows.isEmpty()) return
    val text = MemoryRegionModel.formatRowsForCopy(selectedRows)
    CopyPasteManager.getInstance().setContents(StringSelection(text))
  }

  private val copyProvider =
    object : CopyProvider {
      override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

      override fun isCopyEnabled(dataContext: DataContext): Boolean = selectedRowCount > 0

      override fun isCopyVisible(dataContext: DataContext): Boolean = true

      override fun performCopy(dataContext: DataContext) {
        copySelectedRowsToClipboard()
      }
    }

  /**
   * Actions reach the table and the copy handler through these keys in the data context.
   */
  override fun getData(dataId: String): Any? =
    when {
      MEMORY_REGION_VIEW.`is`(dataId) -> this
      PlatformDataKeys.COPY_PROVIDER.`is`(dataId) -> copyProvider
      else -> null
    }

  override fun tableChanged(e: TableModelEvent) {
    // Store selected pathnames so we can restore selection after JTable resets it on full model
    // replace.
    val selectedPathnames = getSelectedMemoryRegionRows().map { it.pathname }.toSet()
    // Pathnames are captured before super.tableChanged, because the selection is gone after it;
    // every row whose pathname was selected is selected again, including duplicates.
    super.tableChanged(e)
    if (selectedPathnames.isNotEmpty()) {
      val rows = model.regions.get()
      val sm = selectionModel
      // Setting the adjusting flag while rows are added lets selection listeners treat the whole
      // restore as one change.
      sm.valueIsAdjusting = true
      try {
        for (viewRow in 0..<rowCount) {
          val modelRow = convertRowIndexToModel(viewRow)
          if (modelRow in rows.indices && rows[modelRow].pathname in selectedPathnames)
            sm.addSelectionInterval(
              viewRow,
              viewRow,
            )
        }
      } finally {
        sm.valueIsAdjusting = false
      }
    }
  }

  companion object {
    const val CONTEXT_MENU_GROUP_ID = "Android.AltLang.Attach.Libraries.ContextMenu"
    const val ACTION_PLACE = "MemoryRegionView.ContextMenu"

    val MEMORY_REGION_VIEW: DataKey<MemoryRegionView> =
      DataKey.create("com.android.tools.altlang.attach.MemoryRegionView")

    fun openConfigurationEditor(
      project: Project,
      region: MemoryRegionModel.MemoryRegionRow,
    ) {
      val fileEditorManager = FileEditorManager.getInstance(project)
      // For "/data/app/base.apk!/lib/arm64/libfoo.so" this gives "libfoo.so", so the file is named
      // "symbols-libfoo.so.json5".
      val libName =
        region.pathname
          .substringAfterLast('!')
          .substringAfterLast('/')
          .substringAfterLast('\\')
      val fileName = "symbols-$libName.json5"
      val content = MemoryRegionModel.createConfigurationDocument(region)

      // An open in-memory file with the same name is closed first, so the editor shows freshly
      // built content instead of the old tab.
      val existing =
        fileEditorManager.openFiles.firstOrNull {
          it is LightVirtualFile && it.name == fileName
        }
      if (existing != null) fileEditorManager.closeFile(existing)

      // Falls back to JSON, and then to a file with no language when neither is registered.
      val json5 = Language.findLanguageByID("JSON5") ?: Language.findLanguageByID("JSON")
      val virtualFile =
        if (json5 != null) {
          LightVirtualFile(fileName, json5, content)
        } else {
          LightVirtualFile(fileName, content)
        }
      virtualFile.isWritable = false
      fileEditorManager.openFile(virtualFile, true)
    }
  }

  private fun installContextMenu() {
    object : PopupHandler() {
        override fun invokePopup(comp: Component, x: Int, y: Int) {
          // Ensure the right-clicked row is selected so actions can operate on it.
          val row = rowAtPoint(Point(x, y))
          // Right-clicking an unselected row replaces the selection with that row, while
          // right-clicking inside the selection keeps a multi-row selection for the actions.
          if (row in 0..<rowCount && !isRowSelected(row)) {
            setRowSelectionInterval(row, row)
          }
          val group = getContextMenuGroup()
          val menu = ActionManager.getInstance().createActionPopupMenu(ACTION_PLACE, group)
          // Setting the target component makes the actions' data context resolve through this
          // table's getData.
          menu.setTargetComponent(this@MemoryRegionView)
          menu.component.show(comp, x, y)
        }
      }
      .also { addMouseListener(it) }
  }

  private fun installDoubleClickListener() {
    object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          // Only a left-button double click counts, and rows with no evaluatedArgs open nothing.
          if (e.clickCount != 2 || !SwingUtilities.isLeftMouseButton(e)) return
          val viewRow = rowAtPoint(e.point)
          if (viewRow !in 0..<rowCount) return
          val modelRow = convertRowIndexToModel(viewRow)
          val libraries = model.regions.get()
          if (modelRow !in libraries.indices) return
          val library = libraries[modelRow]
          if (library.evaluatedArgs.isNotEmpty()) {
            openConfigurationEditor(model.project, library)
          }
        }
      }
      .also { addMouseListener(it) }
  }

  /**
   * The cast throws if the registered action is missing or is not a group.
   */
  internal fun getContextMenuGroup(): ActionGroup =
    ActionManager.getInstance().getAction(CONTEXT_MENU_GROUP_ID) as ActionGroup

  /** Tooltip text for the given model row: custom tooltip if set, else symbol paths. */
  fun getRegionTooltip(rowIndex: Int): String {
    val libraries = model.regions.get()
    // rowIndex is a model index, and one out of range gives an empty string.
    if (rowIndex !in libraries.indices) return ""
    val lib = libraries[rowIndex]
    return lib.tooltip.ifEmpty {
      if (lib.symbolPaths.isNotEmpty()) lib.symbolPaths.joinToString("\n") { it.absolutePath }
      else ""
    }
  }

  fun getRegionTooltip(event: MouseEvent): String {
    val viewRow = rowAtPoint(event.point)
    if (viewRow < 0) return ""
    // Converts the view row to a model row before delegating, so sorting does not change which
    // region is described.
    val modelRow = convertRowIndexToModel(viewRow)
    return getRegionTooltip(modelRow)
  }

  override fun getToolTipText(event: MouseEvent): String? {
    val viewRow = rowAtPoint(event.point)
    // Returning null rather than an empty string means Swing shows no tooltip; the custom tooltip
    // wins over symbol paths, as in getRegionTooltip.
    if (viewRow < 0) return null
    val modelRow = convertRowIndexToModel(viewRow)
    val libraries = model.regions.get()
    if (modelRow !in libraries.indices) return null
    val lib = libraries[modelRow]
    val customTooltip = lib.tooltip
    if (customTooltip.isNotEmpty()) return customTooltip
    if (lib.symbolPaths.isNotEmpty()) {
      return lib.symbolPaths.joinToString("\n") { it.absolutePath }
    }
    return null
  }

  private fun setInitDefault() {
    // The rooted check comes first, so an unrooted device shows the root message even when a
    // process is selected.
    if (isDeviceRooted.get()) {
      if (selectedProcess.get() == null) {
        initDefault("Select a process to see libraries")
      } else {
        initDefault("No libraries found")
      }
    } else {
      initDefault("Root required to see libraries")
    }
  }
}
