// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ProjectExtensionPointName: an extension point
// whose extensions are made per project (an implementation may take the project in its constructor).
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import java.util.WeakHashMap

class ProjectExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getExtensions(project: Project): List<T> = area(project).getExtensions(name) as List<T>

  fun <V : T> findExtension(instanceOf: Class<V>, project: Project): V? =
    getExtensions(project).firstOrNull { instanceOf.isInstance(it) }?.let(instanceOf::cast)

  override fun toString() = name

  companion object {
    private val areas = WeakHashMap<Project, ExtensionsAreaImpl>()

    private fun area(project: Project): ExtensionsAreaImpl = synchronized(areas) {
      areas.getOrPut(project) { ExtensionsAreaImpl((ApplicationManager.getApplication() as ApplicationImpl).plugins, project as ComponentManagerImpl) }
    }
  }
}
