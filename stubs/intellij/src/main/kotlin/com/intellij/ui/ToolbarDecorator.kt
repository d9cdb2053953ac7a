// Stand-in for the IntelliJ Platform's com.intellij.ui.ToolbarDecorator: a table (or list) with a toolbar of add/remove/extra buttons above it.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable

/**
 * Collects the runnables and updaters handed to its setters and builds the Swing buttons only in
 * createPanel, so setters called after that have no effect. Unlike the platform class, it has no
 * move-up or move-down buttons, ignores the button order it is given, and re-checks each updater
 * only when the selection changes. The events it passes carry an empty data context and no input
 * event, where the platform gives the component's own context.
 */
class ToolbarDecorator private constructor(private val table: javax.swing.JComponent, private val selection: javax.swing.ListSelectionModel) {
  private var addEnabled = true
  private var removeAction: AnActionButtonRunnable? = null
  private var removeUpdater: AnActionButtonUpdater? = null
  private val extraActions = mutableListOf<AnAction>()

  fun disableAddAction() = apply { addEnabled = false }

  fun disableRemoveAction() = apply { removeAction = null }

  fun disableUpAction() = this

  fun disableDownAction() = this

  fun addExtraAction(action: AnAction) = apply { extraActions += action }

  fun setRemoveAction(action: AnActionButtonRunnable) = apply { removeAction = action }

  private var addAction: AnActionButtonRunnable? = null
  private var addUpdater: AnActionButtonUpdater? = null
  private var editAction: AnActionButtonRunnable? = null
  private var editUpdater: AnActionButtonUpdater? = null

  fun setAddAction(action: AnActionButtonRunnable) = apply { addAction = action }

  fun setAddActionUpdater(updater: AnActionButtonUpdater) = apply { addUpdater = updater }

  fun setEditAction(action: AnActionButtonRunnable) = apply { editAction = action }

  fun setEditActionUpdater(updater: AnActionButtonUpdater) = apply { editUpdater = updater }

  /** This toolbar has no move buttons. */
  fun setMoveUpAction(action: AnActionButtonRunnable?) = this

  fun setMoveDownAction(action: AnActionButtonRunnable?) = this

  private var toolbarPosition = com.intellij.openapi.actionSystem.ActionToolbarPosition.TOP

  fun setToolbarPosition(position: com.intellij.openapi.actionSystem.ActionToolbarPosition) = apply { toolbarPosition = position }

  fun setRemoveActionUpdater(updater: AnActionButtonUpdater) = apply { removeUpdater = updater }

  /** This toolbar keeps the order the buttons were given in. */
  fun setButtonComparator(vararg order: String) = this

  fun createPanel(): JPanel {
    val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
    extraActions.forEach { action -> toolbar.add(buttonFor(action)) }
    for ((name, pair) in listOf("Add" to (addAction to addUpdater), "Edit" to (editAction to editUpdater))) {
      val (action, updater) = pair
      if (action == null) continue
      val button = JButton(name)
      button.addActionListener { action.run(AnActionButton(button)) }
      val refresh = { button.isEnabled = updater?.isEnabled(event(Presentation())) ?: true }
      selection.addListSelectionListener { refresh() }
      refresh()
      toolbar.add(button)
    }
    removeAction?.let { remove ->
      val button = JButton("Remove")
      button.addActionListener { remove.run(AnActionButton(button)) }
      val refresh = { button.isEnabled = removeUpdater?.isEnabled(event(Presentation())) ?: true }
      selection.addListSelectionListener { refresh() }
      refresh()
      toolbar.add(button)
    }
    return JPanel(BorderLayout()).apply {
      add(toolbar, if (toolbarPosition == com.intellij.openapi.actionSystem.ActionToolbarPosition.BOTTOM) BorderLayout.SOUTH else BorderLayout.NORTH)
      add(JScrollPane(table), BorderLayout.CENTER)
    }
  }

  /** A button that runs [action], or, for a popup group, opens a menu of its children. */
  private fun buttonFor(action: AnAction): JButton {
    val presentation = action.templatePresentation
    val button = JButton(presentation.text, presentation.icon)
    button.addActionListener {
      if (action is ActionGroup) {
        val menu = JPopupMenu()
        action.getChildren(null).forEach { child ->
          menu.add(JMenuItem(child.templatePresentation.text).apply { addActionListener { child.actionPerformed(event(child.templatePresentation)) } })
        }
        menu.show(button, 0, button.height)
      } else {
        action.actionPerformed(event(presentation))
      }
    }
    return button
  }

  private fun event(presentation: Presentation) =
    AnActionEvent(null, DataContext.EMPTY_CONTEXT, "ToolbarDecorator", presentation, ActionManager.getInstance(), 0)

  companion object {
    @JvmStatic
    fun createDecorator(table: JTable): ToolbarDecorator = ToolbarDecorator(table, table.selectionModel)

    /** A list with the toolbar above it. */
    @JvmStatic
    fun createDecorator(list: javax.swing.JList<*>): ToolbarDecorator = ToolbarDecorator(list, list.selectionModel)
  }
}
