/*
 * Builds the settings page that lists agent permissions in groups, with one collapsible section
 * per permission and editable allow and deny lists for file, URL, command and MCP-tool
 * permissions. At construction it asks PermissionProvider for groups across all open projects,
 * wraps each permission in a PermissionNode and lays out rows recursively. List edits call the
 * state types' update functions and write the result back into node.state. The settings framework
 * then drives reset, isModified and apply, which reach the root panel, every child panel and every
 * node; apply ends with settings.store(). selectPermission expands one permission, scrolls to it
 * and briefly highlights it.
 */
package com.android.studio.ml.bot.permissions

import androidx.compose.runtime.internal.StabilityInferred
import com.google.aiplugin.agents.permissions.ExecutePermissionState
import com.google.aiplugin.agents.permissions.FilePermissionState
import com.google.aiplugin.agents.permissions.McpPermissionState
import com.google.aiplugin.agents.permissions.PermissionGroup
import com.google.aiplugin.agents.permissions.PermissionProvider
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.permissions.SimplePermissionState
import com.google.aiplugin.agents.permissions.UrlPermissionState
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.ConfigurableUi
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.CollectionListModel
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.io.File
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Acts as the ConfigurableUi that the settings dialog drives and as a Disposable.
 */
@StabilityInferred(parameters = 0)
class PermissionSettingsUi(val settings: PermissionSettings) :
  ConfigurableUi<PermissionSettings>, Disposable {

  /**
   * Every node created by addGroup, in layout order; reset, isModified and apply iterate this
   * list, so a node missing from it is never saved or reverted.
   */
  private val allNodes = mutableListOf<PermissionNode>()
  /**
   * Each permission's section lives in its own nested DialogPanel, so it is tracked here and
   * reset, checked and applied alongside ui.
   */
  private val childPanels = mutableListOf<DialogPanel>()
  /** Reloads each list model and summary label from its node's current state. */
  private val listRefreshers = mutableListOf<() -> Unit>()

  /**
   * Maps a permission id to the cell component that wraps its section, which selectPermission
   * scrolls to and highlights; a repeated id keeps only the last component registered.
   */
  internal val permissionRows = mutableMapOf<String, JComponent>()
  /**
   * Holds a list per id so that, if an id appears under more than one group, selectPermission can
   * expand every section registered for it.
   */
  internal val collapsibleRows = mutableMapOf<String, MutableList<CollapsibleRow>>()

  private val ui: DialogPanel
  /**
   * This is the component handed to the settings dialog; wrapping ui lets long permission lists
   * scroll.
   */
  private val scrollPane: JBScrollPane

  init {
    // Groups are gathered for every open project at once; with no project open the provider
    // receives an empty list.
    val projects = ProjectManager.getInstance().openProjects.toList()
    val groups = PermissionProvider.getPermissionGroups(projects)

    ui =
      panel {
        // Top-level groups; sub-groups are added recursively.
        groups.filter { it.parent == null }.forEach { addGroup(this, it, groups) }
      }.apply {
        border = JBUI.Borders.empty(10, 20)
      }

    scrollPane = JBScrollPane(ui).apply { border = JBUI.Borders.empty() }
  }

  /**
   * Adds a bold title row, an optional details comment, one row per permission, and then recurses
   * into groups whose parent equals this group. Every row goes into the same dslPanel, so nesting
   * shows only through order. A group whose parent chain never reaches a top-level group is never
   * laid out.
   */
  internal fun addGroup(dslPanel: Panel, group: PermissionGroup, allGroups: List<PermissionGroup>) {
    dslPanel.row { label(group.name).bold() }.topGap(TopGap.MEDIUM)

    if (group.details.isNotBlank()) {
      dslPanel.row { comment(group.details) }
    }

    group.permissions.forEach { permission ->
      val node = PermissionNode(settings, permission)
      // The node is registered before its row is built, so it takes part in reset and apply even
      // when addPermissionRow returns early.
      allNodes.add(node)

      addPermissionRow(dslPanel, node)
    }

    // Children are found by equality with this group, scanning the full list once per group
    // visited.
    allGroups
      .filter { it.parent == group }
      .forEach { childGroup -> addGroup(dslPanel, childGroup, allGroups) }
  }

  private fun addPermissionRow(dslPanel: Panel, node: PermissionNode) {
    // Without a permission there is no name or id to key the row, so nothing is drawn for this
    // node.
    val permission = node.permission ?: return
    dslPanel.row {
      cell(
        com.intellij.ui.dsl.builder.panel {
          val group = collapsibleGroup(permission.name) { addComplexStateControls(this, node) }
          collapsibleRows.getOrPut(permission.id) { mutableListOf() }.add(group)
        }.also { childPanels.add(it) }
      )
        .applyToComponent { permissionRows[permission.id] = this }
        .align(AlignX.FILL)
    }
  }

  /**
   * Picks controls by state subtype: file, URL and command states get an allow list and a deny
   * list, MCP state gets only an allowed-tools list, and simple or null states add nothing to the
   * section.
   */
  internal fun addComplexStateControls(dslPanel: Panel, node: PermissionNode) {
    val state = node.state ?: return
    when (state) {
      is FilePermissionState -> {
        addListRow(dslPanel, "Always allow access to the following files and folders", node, SettingsType.FILE, true)
        addListRow(dslPanel, "Do not allow access to the following folders", node, SettingsType.FILE, false)
      }
      is UrlPermissionState -> {
        addListRow(dslPanel, "Always allow the following URLs", node, SettingsType.URL, true)
        addListRow(dslPanel, "Blocked URLs", node, SettingsType.URL, false)
      }
      is ExecutePermissionState -> {
        addListRow(dslPanel, "Always allow the following executable commands", node, SettingsType.EXECUTION, true)
        addListRow(dslPanel, "Do not allow the following executable commands", node, SettingsType.EXECUTION, false)
      }
      is McpPermissionState -> {
        addListRow(dslPanel, "Allowed tools", node, SettingsType.MCP, true)
      }
      is SimplePermissionState -> {
        // No additional complex controls for simple permissions.
      }
    }
  }

  /**
   * Keeps the first maxLen characters, and the third argument asks StringUtil.first to append an
   * ellipsis when it cuts; a 25-character name is shortened while a 12-character one is returned
   * unchanged.
   */
  internal fun truncate(s: String, maxLen: Int = 20): String = StringUtil.first(s, maxLen, true)

  /**
   * Reads straight from node.state on every call, so callers see the latest state; file entries
   * become absolute paths, and the MCP branch ignores isIncluded because that state has a single
   * list.
   */
  private fun currentItems(node: PermissionNode, isIncluded: Boolean): List<String> =
    when (val state = node.state) {
      is FilePermissionState ->
        (if (isIncluded) state.includedFiles else state.excludedFiles).map { it.absolutePath }
      is UrlPermissionState -> if (isIncluded) state.included else state.excluded
      is ExecutePermissionState -> if (isIncluded) state.allowedCommands else state.disallowedCommands
      is McpPermissionState -> state.allowedTools
      else -> emptyList()
    }

  private fun addListRow(
    dslPanel: Panel,
    title: String,
    node: PermissionNode,
    type: SettingsType,
    isIncluded: Boolean,
  ) {
    // Uses the platform separator, so on Windows "C:\a\b.txt" is summarized as "b.txt".
    val separator = File.separator
    val getSummary: () -> String = {
      val items: List<String> = currentItems(node, isIncluded)
      // File entries are summarized by their last path segment only.
      items.joinToString(", ") { item ->
        truncate(if (type.isFile()) item.substringAfterLast(separator) else item)
      }
    }
    dslPanel.row {
      val items: List<String> = currentItems(node, isIncluded)
      val list = JBList(CollectionListModel(items))
      val summaryLabel = JLabel(getSummary())
      val refreshSummary = { summaryLabel.text = getSummary() }
      // Lets reset reload this list from the reverted node state; the model cast holds because the
      // list is created with a CollectionListModel just above.
      listRefreshers.add {
        (list.model as CollectionListModel<String>).replaceAll(currentItems(node, isIncluded))
        refreshSummary()
      }
      // The add handler updates the summary through the onUpdated callback after the model is
      // replaced, while the remove handler updates it directly once the removal is done.
      val listPanel =
        ToolbarDecorator.createDecorator(list)
          .setAddAction { addToList(list, node, type, isIncluded, refreshSummary) }
          .setRemoveAction {
            removeSelectionFromList(list, node, type, isIncluded)
            refreshSummary()
          }
          .createPanel()
      // The nested panel puts the title and summary on one row and the full-width list below it.
      panel {
        row(title) { cell(summaryLabel) }
        row { cell(listPanel).align(AlignX.FILL) }
      }
    }
  }

  internal fun addToList(
    list: JBList<String>,
    node: PermissionNode,
    type: SettingsType,
    isIncluded: Boolean,
    onUpdated: () -> Unit,
  ) {
    // Files go through the platform file chooser; every other type goes through a text dialog.
    if (type == SettingsType.FILE) {
      addFileToList(list, node, isIncluded, onUpdated)
    } else {
      addStringToList(list, node, type, isIncluded, onUpdated)
    }
  }

  /**
   * Each branch follows the same order: read the typed state, build a new state with its update
   * function, assign it to node.state, replace the model with the new state's list, then call
   * onUpdated. Cancelled or blank input changes nothing, and FILE falls to the empty else branch.
   */
  private fun addStringToList(
    list: JBList<String>,
    node: PermissionNode,
    type: SettingsType,
    isIncluded: Boolean,
    onUpdated: () -> Unit,
  ) {
    when (type) {
      SettingsType.URL -> {
        val dialog = UrlEntryDialog()
        // showAndGet returns true only when the dialog is closed with OK.
        if (dialog.showAndGet()) {
          val value = dialog.enteredUrl
          // The cast relies on URL rows being built only for UrlPermissionState in
          // addComplexStateControls; the other branches rely on the same pairing.
          val currentState = node.state as UrlPermissionState
          val newState =
            if (isIncluded) {
              UrlPermissionState.updateIncludedUrls(currentState, listOf(value))
            } else {
              UrlPermissionState.updateExcludedUrls(currentState, listOf(value))
            }
          node.state = newState
          (list.model as CollectionListModel<String>).replaceAll(
            if (isIncluded) newState.included else newState.excluded
          )
          onUpdated()
        }
      }
      SettingsType.MCP -> {
        // showInputDialog returns null on cancel, and the check below ignores both null and blank
        // names.
        val tool = Messages.showInputDialog("Enter name of MCP tool", "Add MCP Tool", null)
        if (!tool.isNullOrBlank()) {
          val currentState = node.state as McpPermissionState
          val newState = McpPermissionState.updateAllowedTools(currentState, listOf(tool))
          node.state = newState
          (list.model as CollectionListModel<String>).replaceAll(newState.allowedTools)
          onUpdated()
        }
      }
      SettingsType.EXECUTION -> {
        val command = Messages.showInputDialog(
          "Enter command prefix",
          "Add Command Prefix",
          null
        )
        if (!command.isNullOrBlank()) {
          val currentState = node.state as ExecutePermissionState
          val newState = if (isIncluded) {
            ExecutePermissionState.updateAllowedCommands(currentState, listOf(command))
          } else {
            ExecutePermissionState.updateDisallowedCommands(currentState, listOf(command))
          }
          node.state = newState
          val model = list.model as CollectionListModel<String>
          val items = if (isIncluded) newState.allowedCommands else newState.disallowedCommands
          model.replaceAll(items)
          onUpdated()
        }
      }
      else -> {}
    }
  }

  private fun addFileToList(
    list: JBList<String>,
    node: PermissionNode,
    isIncluded: Boolean,
    onUpdated: () -> Unit,
  ) {
    // The flags allow choosing files and folders but not jars or jar contents, and they allow
    // several selections at once.
    val descriptor =
      FileChooserDescriptor(true, true, false, false, false, true)
        .withTitle(
          "Select file or directory to ${if (isIncluded) "include" else "exclude"}"
        )
    // The selection arrives in a callback, and an empty selection leaves the state untouched.
    FileChooser.chooseFiles(descriptor, null, null) { files ->
      if (files.isNotEmpty()) {
        val currentState = node.state as FilePermissionState
        val newState =
          if (isIncluded) {
            // Chosen paths become java.io.File to match the state; the list shows absolute paths,
            // which removeSelectionFromList turns back into File.
            FilePermissionState.updateIncludedFiles(currentState, files.map { File(it.path) })
          } else {
            FilePermissionState.updateExcludedFiles(currentState, files.map { File(it.path) })
          }
        node.state = newState
        (list.model as CollectionListModel<String>).replaceAll(
          if (isIncluded) newState.includedFiles.map { it.absolutePath }
          else newState.excludedFiles.map { it.absolutePath }
        )
        onUpdated()
      }
    }
  }

  /**
   * Removes the selected row from the model first and then applies the matching update with the
   * removed value, so the list and the state stay in step. With no selection it returns before
   * touching either.
   */
  internal fun removeSelectionFromList(
    list: JBList<String>,
    node: PermissionNode,
    type: SettingsType,
    isIncluded: Boolean,
  ) {
    val value = list.selectedValue ?: return
    val model = list.model as CollectionListModel<String>
    model.remove(list.selectedIndex)

    val newState =
      when (type) {
        SettingsType.URL -> {
          val currentState = node.state as UrlPermissionState
          if (isIncluded) {
            UrlPermissionState.updateIncludedUrls(currentState, removedUrls = listOf(value))
          } else {
            UrlPermissionState.updateExcludedUrls(currentState, removedUrls = listOf(value))
          }
        }
        SettingsType.MCP -> {
          val currentState = node.state as McpPermissionState
          McpPermissionState.updateAllowedTools(currentState, removedTools = listOf(value))
        }
        SettingsType.EXECUTION -> {
          val currentState = node.state as ExecutePermissionState
          if (isIncluded) {
            ExecutePermissionState.updateAllowedCommands(
              currentState,
              removedCommands = listOf(value),
            )
          } else {
            ExecutePermissionState.updateDisallowedCommands(
              currentState,
              removedCommands = listOf(value),
            )
          }
        }
        SettingsType.FILE -> {
          val currentState = node.state as FilePermissionState
          if (isIncluded) {
            FilePermissionState.updateIncludedFiles(currentState, removedFiles = listOf(File(value)))
          } else {
            FilePermissionState.updateExcludedFiles(currentState, removedFiles = listOf(File(value)))
          }
        }
      }
    node.state = newState
  }

  /**
   * Nodes revert first, then the refreshers reload lists and summaries from that state, then the
   * panels reset their bound components; the settings parameter itself is not read.
   */
  override fun reset(settings: PermissionSettings) {
    allNodes.forEach { it.reset() }
    listRefreshers.forEach { it() }
    ui.reset()
    childPanels.forEach { it.reset() }
  }

  /**
   * Returns at the first changed source, checking the root panel, then any child panel, then any
   * node.
   */
  override fun isModified(settings: PermissionSettings): Boolean {
    if (ui.isModified()) return true
    if (childPanels.any { it.isModified() }) return true
    return allNodes.any { it.hasChanged() }
  }

  /**
   * Panels are applied before nodes, and settings.store() runs only after every node's apply.
   */
  override fun apply(settings: PermissionSettings) {
    ui.apply()
    childPanels.forEach { it.apply() }
    allNodes.forEach { it.apply() }
    settings.store()
  }

  override fun getComponent(): JComponent = scrollPane

  override fun dispose() {}

  /**
   * Only FILE reports isFile, which makes the summary show just the last path segment.
   */
  internal enum class SettingsType(private val isFile: Boolean) {
    FILE(true),
    URL(false),
    MCP(false),
    EXECUTION(false);

    fun isFile() = isFile
  }

  /**
   * Returns quietly for an unknown id. If the panel is not on screen yet, the scroll waits for the
   * panel's SHOWING_CHANGED event.
   */
  fun selectPermission(permissionId: String) {
    val component = permissionRows[permissionId] ?: return
    collapsibleRows[permissionId]?.forEach { it.isExpanded = true }

    // Revalidating and laying out first makes the bounds of a just-expanded section current; the
    // rectangle is converted from the component's parent to ui coordinates, moved up 20 and grown
    // by 40, which leaves a 20 px margin above and below.
    val doScroll = {
      ui.revalidate()
      ui.doLayout()

      val rect = SwingUtilities.convertRectangle(component.parent, component.bounds, ui)
      rect.y -= 20
      rect.height += 40
      ui.scrollRectToVisible(rect)

      highlightComponent(component)
    }

    if (ui.isShowing) {
      UIUtil.invokeLaterIfNeeded(doScroll)
    } else {
      // The listener removes itself the first time the panel becomes showing, so the scroll runs
      // once.
      ui.addHierarchyListener(
        object : HierarchyListener {
          override fun hierarchyChanged(e: HierarchyEvent) {
            if ((e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L) {
              if (ui.isShowing) {
                ui.removeHierarchyListener(this)
                UIUtil.invokeLaterIfNeeded(doScroll)
              }
            }
          }
        }
      )
    }
  }

  /**
   * Makes the component opaque with the foreground color at alpha 30 of 255; a one-shot 2000 ms
   * Swing timer then restores the saved background and opacity.
   */
  private fun highlightComponent(component: JComponent) {
    val originalColor = component.background
    val originalOpaque = component.isOpaque
    val highlightColor = ColorUtil.toAlpha(JBColor.foreground(), 30)

    component.isOpaque = true
    component.background = highlightColor
    component.repaint()

    Timer(2000) {
      component.background = originalColor
      component.isOpaque = originalOpaque
      component.repaint()
    }.apply {
      isRepeats = false
      start()
    }
  }

  companion object {

    /**
     * Opens the settings dialog at PermissionConfigurable and passes permissionId through
     * setInitialData before it shows; both arguments may be null.
     */
    fun openSettings(project: Project? = null, permissionId: String? = null) {
      ShowSettingsUtil.getInstance().showSettingsDialog(project, PermissionConfigurable::class.java) {
        configurable ->
        configurable.setInitialData(permissionId)
      }
    }
  }
}
