// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.RunnerLayoutUi: the tabs of a run or debug window, each
// a content found by its id.
package com.intellij.execution.ui

import com.intellij.ui.content.Content
import javax.swing.Icon
import javax.swing.JComponent

interface RunnerLayoutUi {
  /** A tab of [component] under [contentId], not shown until added. */
  fun createContent(contentId: String, component: JComponent, displayName: String, icon: Icon?, toFocus: JComponent?): Content

  /** Shows [content] as a tab of the window. */
  fun addContent(content: Content): Content

  /** The tab added under [key], if any. */
  fun findContent(key: String): Content?

  /** Brings [content]'s tab to the front. */
  fun selectAndFocus(content: Content?, requestFocus: Boolean, forced: Boolean)
}
