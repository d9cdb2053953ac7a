// Stand-in for the IntelliJ Platform's com.intellij.ui.content.impl.ContentManagerImpl.
package com.intellij.ui.content.impl

import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTabbedPane

/** Shows its one content as it is, or several as tabs. */
class ContentManagerImpl : ContentManager {
  private val list = mutableListOf<Content>()
  private var selected: Content? = null
  private val panel = JPanel(BorderLayout())
  private val listeners = mutableListOf<ContentManagerListener>()

  override val component: JComponent
    get() = panel

  override val factory: ContentFactory
    get() = ContentFactory.getInstance()

  override val contents: Array<Content>
    get() = list.toTypedArray()

  override val contentCount: Int
    get() = list.size

  override val selectedContent: Content?
    get() = selected

  override fun addContent(content: Content) {
    list += content
    (content as? ContentImpl)?.manager = this
    // Only the first content added becomes selected; later additions leave the selection alone.
    if (selected == null) selected = content
    refresh()
  }

  override fun removeContent(content: Content, dispose: Boolean): Boolean {
    if (!list.remove(content)) return false
    if (selected == content) selected = list.firstOrNull()
    if (dispose) Disposer.dispose(content)
    refresh()
    return true
  }

  override fun removeAllContents(dispose: Boolean) = list.toList().forEach { removeContent(it, dispose) }

  override fun setSelectedContent(content: Content) {
    if (content in list) selected = content
    // Listeners hear only of the newly selected content, with operation add; unlike the platform,
    // no remove event is sent for the content that lost the selection.
    if (content in list) fireSelected(content)
    refresh()
  }

  override fun findContent(displayName: String?): Content? = list.firstOrNull { it.displayName == displayName }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners += listener
  }

  override fun removeContentManagerListener(listener: ContentManagerListener) {
    listeners -= listener
  }

  private fun fireSelected(content: Content) =
    listeners.toList().forEach { it.selectionChanged(ContentManagerEvent(this, content, list.indexOf(content), ContentManagerEvent.ContentOperation.add)) }

  internal fun refresh() {
    // Swing is single-threaded: contents change from background tasks too (a sync or build renaming its tab).
    if (!javax.swing.SwingUtilities.isEventDispatchThread()) return javax.swing.SwingUtilities.invokeLater(::refresh)
    // Moving the components out of the old tabs makes those report another selection: keep this one.
    val index = list.indexOf(selected)
    panel.removeAll()
    if (list.size == 1) {
      panel.add(list[0].component, BorderLayout.CENTER)
    }
    else if (list.size > 1) {
      val tabs = JTabbedPane()
      // The tabbed pane is rebuilt from scratch on every refresh, and a null display name shows as
      // an empty title.
      list.forEach { tabs.addTab(it.displayName.orEmpty(), it.component) }
      selected = list.getOrNull(index)
      tabs.selectedIndex = index
      tabs.addChangeListener { selected = list.getOrNull(tabs.selectedIndex); selected?.let(::fireSelected) }
      panel.add(tabs, BorderLayout.CENTER)
    }
    panel.revalidate()
    panel.repaint()
  }

  override fun dispose() = removeAllContents(true)
}
