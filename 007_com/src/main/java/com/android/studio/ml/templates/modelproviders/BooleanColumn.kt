/*
 * Base for checkbox columns over ModelDetails rows: it reports the boxed Boolean class and gives
 * each cell request a fresh checkbox editor and renderer at a fixed width of 50.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.intellij.ui.BooleanTableCellEditor
import com.intellij.ui.BooleanTableCellRenderer
import com.intellij.util.ui.ColumnInfo
import javax.swing.JTable
import org.jetbrains.annotations.Nls

abstract class BooleanColumn(@Nls message: String) : ColumnInfo<ModelDetails, Boolean>(message) {
  override fun getColumnClass(): Class<*> {
    // javaObjectType gives the boxed java.lang.Boolean class rather than the primitive boolean
    // type.
    return Boolean::class.javaObjectType
  }
  override fun getEditor(item: ModelDetails?): BooleanTableCellEditor {
    return BooleanTableCellEditor()
  }
  override fun getRenderer(item: ModelDetails?): BooleanTableCellRenderer {
    return BooleanTableCellRenderer()
  }

  override fun getWidth(table: JTable?): Int {
    return 50
  }
}
