// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBList: a Swing list.
package com.intellij.ui.components

import javax.swing.JList

open class JBList<E>(items: Collection<E>) : JList<E>(java.util.Vector(items)) {
  constructor() : this(emptyList())

  constructor(model: javax.swing.ListModel<E>) : this(emptyList()) {
    this.model = model
  }

  /** The text shown while the list is empty (as its tooltip, in this host). */
  fun setEmptyText(text: String) {
    if (model.size == 0) toolTipText = text
  }
}
