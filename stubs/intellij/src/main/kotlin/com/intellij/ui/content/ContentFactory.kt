// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentFactory.
package com.intellij.ui.content

import com.intellij.ui.content.impl.ContentFactoryImpl
import javax.swing.JComponent

/**
 * Here getInstance always returns ContentFactoryImpl's single instance.
 */
interface ContentFactory {
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content

  companion object {
    @JvmStatic
    fun getInstance(): ContentFactory = ContentFactoryImpl.INSTANCE
  }
}
