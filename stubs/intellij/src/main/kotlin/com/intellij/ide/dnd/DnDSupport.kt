// Stand-in for the IntelliJ Platform's com.intellij.ide.dnd.DnDSupport: makes a component a drop target, through
// Swing's TransferHandler.
package com.intellij.ide.dnd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.TransferHandler

object DnDSupport {
  @JvmStatic fun createBuilder(component: JComponent) = Builder(component)

  class Builder(private val component: JComponent) {
    private var checker: ((DnDEvent) -> Boolean)? = null
    private var handler: ((DnDEvent) -> Unit)? = null
    private var parent: Disposable? = null

    fun enableAsNativeTarget() = this

    /** [checker] tells whether a drag may drop here (through setDropPossible) and returns whether it handled the event. */
    fun setTargetChecker(checker: (DnDEvent) -> Boolean) = apply { this.checker = checker }

    fun setDropHandler(handler: (DnDEvent) -> Unit) = apply { this.handler = handler }

    fun setDisposableParent(parent: Disposable) = apply { this.parent = parent }

    fun install() {
      val previous = component.transferHandler
      component.transferHandler = object : TransferHandler() {
        override fun canImport(support: TransferSupport): Boolean {
          val event = DnDEvent(support.transferable)
          checker?.invoke(event)
          return event.isDropPossible
        }

        override fun importData(support: TransferSupport): Boolean {
          if (!canImport(support)) return false
          handler?.invoke(DnDEvent(support.transferable))
          return true
        }
      }
      parent?.let { Disposer.register(it) { component.transferHandler = previous } }
    }
  }
}
