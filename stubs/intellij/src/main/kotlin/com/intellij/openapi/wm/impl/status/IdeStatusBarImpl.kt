// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.status.IdeStatusBarImpl: a plain Swing strip of the
// widgets that the registered status bar widget factories make for a project (icon or text, tooltip; a click runs the
// widget's click consumer).
package com.intellij.openapi.wm.impl.status

import com.intellij.ide.plugins.PluginSet
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Builds one label per widget that the registered widget factories make, adding it at once when
 * the factory is available or later when updateFactory finds it so; a label shows only an icon
 * presentation's icon, a text presentation's text and the tooltip, so a
 * MultipleTextValuesPresentation widget shows no text here, unlike the platform, which displays
 * its selected value.
 */
class IdeStatusBarImpl(private val project: Project, app: ApplicationImpl, plugins: PluginSet) :
  JPanel(FlowLayout(FlowLayout.RIGHT, 8, 2)), StatusBar {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val labels = LinkedHashMap<String, Pair<StatusBarWidget, JLabel>>()
  private val factories = LinkedHashMap<StatusBarWidgetFactory, StatusBarWidget?>()

  init {
    for (ext in plugins.extensions("com.intellij.statusBarWidgetFactory")) {
      runCatching {
        val factory = app.instantiate(Class.forName(ext.attributes["implementation"]!!)) as StatusBarWidgetFactory
        factories[factory] = null
        if (factory.isAvailable(project)) factories[factory] = factory.createWidget(project, scope).also { addWidget(it) }
      }.onFailure { System.err.println("Cannot create status bar widget ${ext.attributes}: $it") }
    }
    project.getService(StatusBarWidgetsManager::class.java).statusBar = this
  }

  /** Checks the factory of class [factoryClass] again: adds its widget if it became available, removes it if not. */
  internal fun updateFactory(factoryClass: Class<*>) = SwingUtilities.invokeLater {
    for ((factory, widget) in factories.entries.filter { factoryClass.isInstance(it.key) }) {
      val available = factory.isAvailable(project)
      if (available && widget == null) {
        factories[factory] = factory.createWidget(project, scope).also { addWidget(it) }
      } else if (!available && widget != null) {
        factories[factory] = null
        labels.remove(widget.ID())?.let { remove(it.second) }
        Disposer.dispose(widget)
      }
    }
    revalidate()
    repaint()
  }

  private fun addWidget(widget: StatusBarWidget) {
    val label = JLabel()
    label.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        widget.getPresentation()?.getClickConsumer()?.consume(e)
      }
    })
    labels[widget.ID()] = widget to label
    add(label)
    widget.install(this)
    show(widget, label)
  }

  private fun show(widget: StatusBarWidget, label: JLabel) {
    val presentation = widget.getPresentation()
    label.icon = (presentation as? StatusBarWidget.IconPresentation)?.getIcon()
    label.text = (presentation as? StatusBarWidget.TextPresentation)?.getText()
    label.toolTipText = presentation?.getTooltipText()
  }

  override fun updateWidget(id: String) = SwingUtilities.invokeLater { labels[id]?.let { (widget, label) -> show(widget, label) } }

  /** Disposes the widgets and stops their coroutines (the project window closed). */
  fun dispose() {
    labels.values.forEach { Disposer.dispose(it.first) }
    scope.cancel()
  }
}
