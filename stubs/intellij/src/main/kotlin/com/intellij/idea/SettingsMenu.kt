// Part of the host stand-in (com.intellij.idea.Main): the "Settings" menu, one item per registered settings page
// (applicationConfigurable / projectConfigurable, by `instance` or `provider`), each opening the page in a dialog whose
// OK and Apply apply it; a ConfigurationException's message is shown and the dialog stays open. A page's links find the
// other pages through the settings tree.
package com.intellij.idea

import com.intellij.ide.plugins.PluginSet
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel

internal object SettingsMenu {
  /** The menu, or null when no settings page is registered. */
  fun create(project: Project): JMenu? {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    val pages = app.plugins.extensions("com.intellij.applicationConfigurable") + app.plugins.extensions("com.intellij.projectConfigurable")
    if (pages.isEmpty()) return null
    return JMenu("Settings").apply {
      pages.forEach { page ->
        add(JMenuItem(page.attributes["displayName"] ?: page.attributes["id"] ?: "Settings").apply {
          addActionListener { configurable(app, page, project)?.let { show(it) } }
        })
      }
    }
  }

  /** The page an extension registers; null when its provider cannot create one now. */
  fun configurable(app: ApplicationImpl, page: PluginSet.Extension, project: Project): Configurable? {
    val loader = SettingsMenu::class.java.classLoader
    page.attributes["provider"]?.let { name ->
      val provider = app.instantiate(Class.forName(name, true, loader)) as ConfigurableProvider
      return if (provider.canCreateConfigurable()) provider.createConfigurable() else null
    }
    val cls = Class.forName(page.attributes["instance"]!!, true, loader)
    return cls.constructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Project::class.java }
      ?.newInstance(project) as Configurable?
      ?: app.instantiate(cls) as Configurable
  }

  /**
   * Shows [configurable] in a modal dialog with OK, Cancel and Apply. Its components find the settings tree (`Settings.KEY`):
   * the registered pages by id, a selected one shown in a dialog of its own.
   */
  fun show(configurable: Configurable) {
    val dialog = JDialog(null as java.awt.Frame?, configurable.getDisplayName(), true)
    val tree = object : Settings() {
      override fun find(id: String): Configurable? {
        val app = ApplicationManager.getApplication() as ApplicationImpl
        val page = (app.plugins.extensions("com.intellij.applicationConfigurable") + app.plugins.extensions("com.intellij.projectConfigurable"))
          .firstOrNull { it.attributes["id"] == id } ?: return null
        return configurable(app, page, ProjectManager.getInstance().openProjects.firstOrNull() ?: ProjectManager.getInstance().defaultProject)
      }

      override fun select(configurable: Configurable?) { configurable?.let(::show) }
    }
    val content = object : JPanel(BorderLayout()), DataProvider {
      override fun getData(dataId: String): Any? = tree.takeIf { Settings.KEY.`is`(dataId) }
    }
    content.add(configurable.createComponent() ?: JPanel(), BorderLayout.CENTER)
    dialog.contentPane.add(content, BorderLayout.CENTER)
    configurable.reset()
    fun apply(): Boolean =
      try {
        if (configurable.isModified()) configurable.apply()
        true
      }
      catch (e: ConfigurationException) {
        JOptionPane.showMessageDialog(dialog, e.message, configurable.getDisplayName(), JOptionPane.ERROR_MESSAGE)
        false
      }
    val ok = JButton("OK").apply { addActionListener { if (apply()) dialog.dispose() } }
    val cancel = JButton("Cancel").apply { addActionListener { dialog.dispose() } }
    val applyButton = JButton("Apply").apply { addActionListener { apply() } }
    dialog.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(ok); add(cancel); add(applyButton) }, BorderLayout.SOUTH)
    dialog.pack()
    // A page that scrolls its own content fills the settings area, as in the platform's dialog.
    if (configurable is Configurable.NoScroll) dialog.setSize(maxOf(dialog.width, 720), maxOf(dialog.height, 520))
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    configurable.disposeUIResources()
  }
}
