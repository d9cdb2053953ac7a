// Stand-in for the IntelliJ Platform's com.intellij.ui.tabs.JBTabs: a tab strip over its tabs' components.
package com.intellij.ui.tabs

import javax.swing.JComponent

interface JBTabs {
  val component: JComponent

  val presentation: JBTabsPresentation

  val tabCount: Int

  fun addTab(info: TabInfo): TabInfo

  fun getTabAt(index: Int): TabInfo

  val selectedInfo: TabInfo?

  /** Shows [info]; [requestFocus] moves the focus into it. */
  fun select(info: TabInfo, requestFocus: Boolean): Any?
}
