// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ShowSettingsUtil: shows one settings page in a dialog.
package com.intellij.openapi.options

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.KeyboardFocusManager
import javax.swing.JDialog
import javax.swing.JPanel

@Service(Service.Level.APP)
class ShowSettingsUtil {
  /** Creates the settings page [toSelect], lets [additionalConfiguration] set it up, and shows it in a modal dialog. */
  fun <T : Configurable> showSettingsDialog(project: Project?, toSelect: Class<T>, additionalConfiguration: ((T) -> Unit)?) {
    val configurable = (ApplicationManager.getApplication() as ApplicationImpl).instantiate(toSelect)
    additionalConfiguration?.invoke(configurable)
    val dialog = JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, configurable.getDisplayName())
    dialog.isModal = true
    dialog.contentPane.add(configurable.createComponent() ?: JPanel(), BorderLayout.CENTER)
    dialog.pack()
    dialog.setLocationRelativeTo(dialog.owner)
    dialog.isVisible = true
  }

  fun <T : Configurable> showSettingsDialog(project: Project?, toSelect: Class<T>) = showSettingsDialog(project, toSelect, null)

  /** Shows the registered settings page named [nameToSelect] in a modal dialog; this host has no page of another name. */
  fun showSettingsDialog(project: Project?, nameToSelect: String) {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    val page = (app.plugins.extensions("com.intellij.applicationConfigurable") + app.plugins.extensions("com.intellij.projectConfigurable"))
      .firstOrNull { it.attributes["displayName"] == nameToSelect || it.attributes["id"] == nameToSelect } ?: return
    val target = project ?: com.intellij.openapi.project.ProjectManager.getInstance().defaultProject
    val configurable = com.intellij.idea.SettingsMenu.configurable(app, page, target) ?: return
    val dialog = JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, configurable.getDisplayName())
    dialog.isModal = true
    dialog.contentPane.add(configurable.createComponent() ?: JPanel(), BorderLayout.CENTER)
    dialog.pack()
    dialog.setLocationRelativeTo(dialog.owner)
    dialog.isVisible = true
  }

  companion object {
    @JvmStatic
    fun getInstance(): ShowSettingsUtil = service()
  }
}
