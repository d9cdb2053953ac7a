// Stand-in for the IntelliJ Platform's com.intellij.refactoring.ui.MemberSelectionTable: a table of members, each
// with a check box.
package com.intellij.refactoring.ui

import com.intellij.refactoring.util.classMembers.MemberInfo
import javax.swing.JTable
import javax.swing.table.AbstractTableModel

/**
 * Shows a check box and a name per member; abstractColumnHeader is ignored, whereas the platform's
 * table adds an abstract column under that header.
 */
class MemberSelectionTable(memberInfos: List<MemberInfo>, abstractColumnHeader: String?) : JTable() {
  private var infos: List<MemberInfo> = memberInfos

  private val tableModel = object : AbstractTableModel() {
    override fun getRowCount() = infos.size
    override fun getColumnCount() = 2
    override fun getColumnName(column: Int) = if (column == 0) "" else "Member"
    override fun getColumnClass(column: Int): Class<*> = if (column == 0) java.lang.Boolean::class.java else String::class.java
    override fun isCellEditable(row: Int, column: Int) = column == 0
    override fun getValueAt(row: Int, column: Int): Any = if (column == 0) infos[row].isChecked else infos[row].displayName
    override fun setValueAt(value: Any?, row: Int, column: Int) {
      if (column == 0) infos[row].isChecked = value == true
    }
  }

  init {
    model = tableModel
    columnModel.getColumn(0).maxWidth = 40
  }

  val selectedMemberInfos: List<MemberInfo>
    get() = infos.filter { it.isChecked }

  fun setMemberInfos(memberInfos: List<MemberInfo>) {
    infos = memberInfos
    tableModel.fireTableDataChanged()
  }
}
