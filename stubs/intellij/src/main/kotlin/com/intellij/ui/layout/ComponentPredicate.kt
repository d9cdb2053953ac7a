// Stand-in for the IntelliJ Platform's com.intellij.ui.layout.ComponentPredicate: a condition on components' state
// that tells its listeners when it changes (rows and cells are shown or enabled by it).
package com.intellij.ui.layout

abstract class ComponentPredicate {
  abstract operator fun invoke(): Boolean

  abstract fun addListener(listener: (Boolean) -> Unit)
}
