// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBList: a Swing list.
package com.intellij.ui.components

import javax.swing.JList

open class JBList<E>(items: Collection<E>) : JList<E>(java.util.Vector(items)) {
  constructor() : this(emptyList())
}
