// Stand-in for the IntelliJ Platform's com.intellij.ui.content.impl.ContentFactoryImpl.
package com.intellij.ui.content.impl

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Wraps the arguments in a ContentImpl, putting an empty JPanel in place of a null component.
 */
class ContentFactoryImpl : ContentFactory {
  override fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
    ContentImpl(component ?: JPanel(), displayName, isLockable)

  companion object {
    @JvmField
    val INSTANCE = ContentFactoryImpl()
  }
}
