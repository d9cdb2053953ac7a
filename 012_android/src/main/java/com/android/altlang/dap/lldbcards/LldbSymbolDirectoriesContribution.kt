/*
 * Lets the user edit a launch template's LLDB symbol search directories as a Swing list with add,
 * remove and move buttons. The card reads the template's phase lines through currentLines. It
 * reports a value when any of those lines is owned by LldbSymbolDirectories, and it clears by
 * writing an empty directory list. Each button delegates to a SymbolDirectoryList, which writes
 * through writeDirectories. The panel subscribes that list to template changes only while it is on
 * screen.
 */
package com.android.altlang.dap.lldbcards

import com.android.altlang.dap.runkit.cards.DapCardResolver
import com.android.altlang.dap.runkit.cards.DapEditorContribution
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The editor card for the LLDB symbol search directories ([LldbSymbolDirectories]),
 * stored in the template's [LldbSymbolDirectories.PHASE_KEY] phase lines.
 *
 * The list is backed by a [SymbolDirectoryList], which follows foreign edits of
 * the template while the component is shown.
 */
internal class LldbSymbolDirectoriesContribution : DapEditorContribution {
  override val id: String = "lldb.symbolDirectories"
  override val title: String = "Symbol search directories"

  override fun hasValue(model: DapLaunchTemplateModel): Boolean =
    currentLines(model).any(LldbSymbolDirectories::ownsLine)

  /**
   * The null source differs from any SymbolDirectoryList, so a list that is following the template
   * refreshes after a clear.
   */
  override fun clearValue(model: DapLaunchTemplateModel) = writeDirectories(model, emptyList(), null)

  override fun createComponent(model: DapLaunchTemplateModel): JComponent {
    val directories = SymbolDirectoryList(model)
    val list = JBList(directories.listModel).apply {
      visibleRowCount = 4
      setEmptyText("No symbol search directories")
    }

    val panel = ToolbarDecorator.createDecorator(list)
      .setAddAction {
        FileChooser.chooseFiles(
          FileChooserDescriptorFactory.createMultipleFoldersDescriptor().withTitle("Select Symbol Search Directories"), null, null,
        ) { files -> directories.add(files.map { it.path }) }
      }
      .setRemoveAction { directories.remove(list.selectedIndices) }
      .setMoveUpAction {
        // With nothing selected the index is -1, and from row 0 the target is -1, so move returns
        // null and the selection stays as it was.
        directories.move(list.selectedIndex, -1)?.let { list.selectedIndex = it }
      }
      .setMoveDownAction {
        directories.move(list.selectedIndex, 1)?.let { list.selectedIndex = it }
      }
      .createPanel()

    return object : JPanel(BorderLayout()) {
      init {
        add(panel)
      }

      // The listener is registered only while the panel is displayed, and removeNotify unregisters
      // it so the model stops calling a hidden list.
      override fun addNotify() {
        super.addNotify()
        directories.follow()
      }

      override fun removeNotify() {
        directories.unfollow()
        super.removeNotify()
      }
    }
  }
}

internal fun currentLines(model: DapLaunchTemplateModel): List<String> = DapCardResolver.phaseList(model.template(), LldbSymbolDirectories.PHASE_KEY)

// Replaces the directory lines of the phase via LldbSymbolDirectories.rewrite.
internal fun writeDirectories(model: DapLaunchTemplateModel, directories: List<String>, source: Any?) =
  DapCardResolver.writePhaseList(model, LldbSymbolDirectories.PHASE_KEY, LldbSymbolDirectories.rewrite(currentLines(model), directories), source)
