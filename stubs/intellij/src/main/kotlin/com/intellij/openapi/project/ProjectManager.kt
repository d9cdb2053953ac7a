// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.ProjectManager.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The open projects. Opening one runs the registered postStartupActivity extensions, then starts the
 * backgroundPostStartupActivity ones in the background.
 */
@Service(Service.Level.APP)
open class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  open val openProjects: Array<Project>
    get() = projects.toTypedArray()

  /** The template project of the IDE, never opened (see [com.intellij.openapi.project.ex.ProjectManagerEx]). */
  open val defaultProject: Project
    get() = com.intellij.openapi.project.ex.ProjectManagerEx.getInstanceEx().defaultProject

  /** Opens the folder [filePath] as a project. */
  open fun loadAndOpenProject(filePath: String): Project? = openProject(filePath) {}

  /** Opens the folder [filePath] as a project, calling [beforeOpen] before its startup activities run. */
  internal fun openProject(filePath: String, beforeOpen: (Project) -> Unit): Project {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    val project = ProjectImpl(Path.of(filePath).toAbsolutePath().normalize(), app)
    projects += project
    // The VFS sees the project's files, so that a later refresh reports those changed on disk.
    com.intellij.openapi.vfs.LocalFileSystem.getInstance().refresh(listOf(Path.of(filePath).toAbsolutePath().normalize()))
    beforeOpen(project)
    for (ep in listOf("com.intellij.postStartupActivity", "com.intellij.backgroundPostStartupActivity")) {
      for (activity in app.extensionArea.getExtensions(ep)) {
        try {
          when {
            // As the platform does, background activities run off the opening thread, in the project's scope
            // (cancelled when it closes); opening does not wait for them.
            activity is ProjectActivity && ep == "com.intellij.backgroundPostStartupActivity" ->
              project.coroutineScope.launch {
                try {
                  activity.execute(project)
                }
                catch (e: Exception) {
                  if (e !is CancellationException) System.err.println("Startup activity ${activity.javaClass.name} failed: $e")
                }
              }
            activity is ProjectActivity -> runBlocking { activity.execute(project) }
            activity is StartupActivity -> activity.runActivity(project)
          }
        }
        catch (e: Exception) {
          System.err.println("Startup activity ${activity.javaClass.name} failed: $e")
          e.printStackTrace()
        }
      }
    }
    return project
  }

  open fun closeProject(project: Project): Boolean {
    projects.remove(project)
    // The platform saves a project's settings when it closes.
    (project as? com.intellij.serviceContainer.ComponentManagerImpl)?.saveComponents()
    Disposer.dispose(project)
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = service()

    /** The project manager, if the application has made it already. */
    @JvmStatic
    fun getInstanceIfCreated(): ProjectManager? =
      ApplicationManager.getApplication()?.getServiceIfCreated(ProjectManager::class.java)
  }
}
