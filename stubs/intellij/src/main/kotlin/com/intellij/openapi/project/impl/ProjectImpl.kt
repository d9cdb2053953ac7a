// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.impl.ProjectImpl.
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.messages.impl.MessageBusImpl
import java.nio.file.Path

/** The project of the folder [path]: named after the folder, with the project services and listeners of [app]'s plugins. */
open class ProjectImpl(path: Path, app: ApplicationImpl) : ComponentManagerImpl(
  app.plugins.projectServices, app.plugins.projectListeners, app.messageBus as MessageBusImpl, Service.Level.PROJECT,
), Project {
  /**
   * Always the folder's name; the platform can use a project name saved in the project's settings
   * instead.
   */
  override val name: String = path.fileName?.toString() ?: path.toString()

  override val basePath: String = path.toString().replace('\\', '/')

  override val isOpen: Boolean
    get() = !isDisposed && this in ProjectManager.getInstance().openProjects

  private val userData = java.util.concurrent.ConcurrentHashMap<com.intellij.openapi.util.Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  override fun toString() = "Project(name=$name, basePath=$basePath)"
}
