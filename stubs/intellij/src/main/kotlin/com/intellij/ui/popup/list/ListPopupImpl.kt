// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.list.ListPopupImpl: a popup list of items drawn by
// getListElementRenderer(); a click on an enabled item closes the popup and chooses it.
package com.intellij.ui.popup.list

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Vector
import javax.swing.Icon
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer

abstract class ListPopupImpl(private val title: String?) {
  /** The rows of the popup. */
  abstract val values: List<Any>

  abstract fun getTextFor(value: Any?): String?

  abstract fun getIconFor(value: Any?): Icon?

  abstract fun isSelectable(value: Any?): Boolean

  open fun hasSeparatorAbove(value: Any?): Boolean = false

  /** Runs [value], after the popup closed. */
  protected abstract fun onChosen(value: Any)

  open fun getListElementRenderer(): ListCellRenderer<*> = PopupListElementRenderer<Any>(this)

  /** The list the popup shows (made by [show]). */
  var list: JList<Any>? = null
    private set

  private var popup: JBPopup? = null

  @Suppress("UNCHECKED_CAST")
  fun show(point: RelativePoint) {
    val list = JList(Vector(values))
    list.cellRenderer = getListElementRenderer() as ListCellRenderer<in Any>
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val value = list.model.getElementAt(list.locationToIndex(e.point).takeIf { it >= 0 } ?: return)
        if (!isSelectable(value)) return
        cancel()
        onChosen(value)
      }
    })
    this.list = list
    popup = JBPopupFactory.getInstance().createComponentPopupBuilder(JScrollPane(list), list).setTitle(title).setRequestFocus(true)
      .createPopup().also { it.show(point) }
  }

  fun cancel() {
    popup?.cancel()
    popup = null
  }
}
