// Stand-in for the IntelliJ Platform's com.intellij.ide.DataManager: the data context of a component, answered by the
// first DataProvider among the component and its parents that knows the id.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component

class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? DataProvider)?.getData(dataId) }
  }

  /** The data context of the focused component. */
  val dataContextFromFocusAsync: org.jetbrains.concurrency.Promise<DataContext>
    get() = org.jetbrains.concurrency.Promises.resolvedPromise(
      getDataContext(java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner))

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
