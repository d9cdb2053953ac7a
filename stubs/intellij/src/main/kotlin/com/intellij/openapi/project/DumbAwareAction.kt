// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbAwareAction: an action usable while indexing.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

abstract class DumbAwareAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon), DumbAware {
  /**
   * Text read once; the platform keeps the Supplier.
   */
  constructor(dynamicText: java.util.function.Supplier<String>) : this(dynamicText.get())

  constructor(dynamicText: java.util.function.Supplier<String>, icon: Icon?) : this(dynamicText.get(), null, icon)
}
