// Stand-in for the IntelliJ Platform's com.intellij.ui.IconManager: icons by resource path of a class loader, read as
// IconLoader reads them.
package com.intellij.ui

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon
import javax.swing.ImageIcon

class IconManager private constructor() {
  fun getIcon(path: String, classLoader: ClassLoader): Icon {
    val name = path.trimStart('/')
    val resource = classLoader.getResource(name) ?: classLoader.getResource(name.replace(Regex("\\.svg$"), ".png"))
    return resource?.let { ImageIcon(it) } ?: IconLoader.getIcon(path, IconManager::class.java)
  }

  companion object {
    private val instance = IconManager()

    @JvmStatic fun getInstance(): IconManager = instance
  }
}
