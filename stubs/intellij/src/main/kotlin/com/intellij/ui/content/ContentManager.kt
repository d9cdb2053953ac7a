// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentManager.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** The contents of a tool window, shown as tabs when there is more than one. */
interface ContentManager : Disposable {
  val component: JComponent

  val factory: ContentFactory

  val contents: Array<Content>

  val contentCount: Int

  val selectedContent: Content?

  fun addContent(content: Content)

  fun removeContent(content: Content, dispose: Boolean): Boolean

  fun removeAllContents(dispose: Boolean)

  fun setSelectedContent(content: Content)

  /** Selects [content], moving the focus to it when [requestFocus]. */
  fun setSelectedContent(content: Content, requestFocus: Boolean) = setSelectedContent(content)

  fun findContent(displayName: String?): Content?

  fun addContentManagerListener(listener: ContentManagerListener) {}

  fun removeContentManagerListener(listener: ContentManagerListener) {}
}
