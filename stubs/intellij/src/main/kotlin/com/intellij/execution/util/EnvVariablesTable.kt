// Stand-in for the IntelliJ Platform's com.intellij.execution.util.EnvVariablesTable: an editable table of environment
// variables (name, value) with add and remove buttons, and the text form `A=1;B=2` (`\\;` for a ';' in a value).
package com.intellij.execution.util

import com.intellij.ui.AnActionButton
import com.intellij.ui.AnActionButtonRunnable
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

open class EnvVariablesTable {
  private var pasteEnabled = true

  private val model = ListTableModel<EnvironmentVariable>(
    object : ColumnInfo<EnvironmentVariable, String>("Name") {
      override fun valueOf(item: EnvironmentVariable): String = item.name

      override fun setValue(item: EnvironmentVariable, value: String?) { item.name = value.orEmpty() }

      override fun isCellEditable(item: EnvironmentVariable): Boolean = tableView.isEnabled && item.nameIsWriteable
    },
    object : ColumnInfo<EnvironmentVariable, String>("Value") {
      override fun valueOf(item: EnvironmentVariable): String = item.value

      override fun setValue(item: EnvironmentVariable, value: String?) { item.value = value.orEmpty() }

      override fun isCellEditable(item: EnvironmentVariable): Boolean = tableView.isEnabled
    },
  )

  val tableView: TableView<EnvironmentVariable> = TableView(model)

  /** The table with its add and remove buttons. */
  val component: JComponent by lazy {
    // Two plain "+" and "-" buttons stand in for the platform table's toolbar, which has more
    // actions than adding and removing rows.
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
    createAddAction()?.let { action -> buttons.add(JButton("+").also { b -> b.addActionListener { action.run(AnActionButton(b)) } }) }
    createRemoveAction()?.let { action -> buttons.add(JButton("-").also { b -> b.addActionListener { action.run(AnActionButton(b)) } }) }
    JPanel(BorderLayout()).apply {
      add(buttons, BorderLayout.NORTH)
      add(JScrollPane(tableView), BorderLayout.CENTER)
    }
  }

  val environmentVariables: List<EnvironmentVariable>
    get() = model.items

  fun setValues(values: List<EnvironmentVariable>) {
    model.items = values.toMutableList()
  }

  /**
   * This stub only records the flag, and nothing reads it, so the table has no paste action. The
   * platform's table can paste variables into rows while this is enabled.
   */
  fun setPasteActionEnabled(enabled: Boolean) {
    pasteEnabled = enabled
  }

  /** Ends the edit of the cell being edited, keeping what was typed. */
  fun stopEditing() {
    tableView.cellEditor?.stopCellEditing()
  }

  /** Adds an empty row. */
  protected open fun createAddAction(): AnActionButtonRunnable? = AnActionButtonRunnable {
    model.addRow(EnvironmentVariable("", "", false))
  }

  /** Removes the selected rows whose names may be changed. */
  protected open fun createRemoveAction(): AnActionButtonRunnable? = AnActionButtonRunnable {
    stopEditing()
    tableView.selectedRows.map(tableView::convertRowIndexToModel).sortedDescending()
      .filter { model.getItem(it).nameIsWriteable }.forEach(model::removeRow)
  }

  companion object {
    /** `A=1;B=x\\;y` gives {A: 1, B: x;y}; entries without '=' are skipped. */
    @JvmStatic
    fun parseEnvsFromText(text: String?): Map<String, String> {
      val result = LinkedHashMap<String, String>()
      if (text.isNullOrBlank()) return result
      val entries = mutableListOf<String>()
      val current = StringBuilder()
      var i = 0
      while (i < text.length) {
        val c = text[i]
        when {
          c == '\\' && i + 1 < text.length && text[i + 1] == ';' -> { current.append(';'); i++ }
          c == ';' -> { entries += current.toString(); current.clear() }
          else -> current.append(c)
        }
        i++
      }
      entries += current.toString()
      for (entry in entries) {
        val eq = entry.indexOf('=')
        if (eq <= 0) continue
        result[entry.substring(0, eq).trim()] = entry.substring(eq + 1).trim()
      }
      return result
    }
  }
}
