// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ShowSettingsUtil: shows one registered settings page in the
// Settings menu's dialog (OK / Cancel / Apply).
package com.intellij.openapi.options

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.idea.SettingsMenu
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

@Service(Service.Level.APP)
class ShowSettingsUtil {
  /**
   * Shows the registered settings page of class [toSelect] (an unregistered class is created on its own), after
   * [additionalConfiguration] set it up, in the Settings menu's modal dialog whose OK and Apply apply it.
   */
  fun <T : Configurable> showSettingsDialog(project: Project?, toSelect: Class<T>, additionalConfiguration: ((T) -> Unit)?) {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    val target = project ?: ProjectManager.getInstance().defaultProject
    val pages = pages(app)
    val configurable = pages.firstOrNull { it.attributes["instance"] == toSelect.name }?.let { SettingsMenu.configurable(app, it, target) }
      ?: pages.filter { it.attributes["provider"] != null }.firstNotNullOfOrNull { page ->
        SettingsMenu.configurable(app, page, target)?.takeIf { toSelect.isInstance(it) }
      }
      ?: toSelect.constructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Project::class.java }?.newInstance(target)
      ?: app.instantiate(toSelect)
    additionalConfiguration?.invoke(toSelect.cast(configurable))
    SettingsMenu.show(configurable as Configurable)
  }

  fun <T : Configurable> showSettingsDialog(project: Project?, toSelect: Class<T>) = showSettingsDialog(project, toSelect, null)

  /** Shows the registered settings page named [nameToSelect] in a modal dialog; this host has no page of another name. */
  fun showSettingsDialog(project: Project?, nameToSelect: String) {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    val page = pages(app).firstOrNull { it.attributes["displayName"] == nameToSelect || it.attributes["id"] == nameToSelect } ?: return
    val target = project ?: ProjectManager.getInstance().defaultProject
    SettingsMenu.show(SettingsMenu.configurable(app, page, target) ?: return)
  }

  private fun pages(app: ApplicationImpl) =
    app.plugins.extensions("com.intellij.applicationConfigurable") + app.plugins.extensions("com.intellij.projectConfigurable")

  companion object {
    @JvmStatic
    fun getInstance(): ShowSettingsUtil = service()
  }
}
