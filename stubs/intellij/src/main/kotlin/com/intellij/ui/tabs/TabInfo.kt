// Stand-in for the IntelliJ Platform's com.intellij.ui.tabs.TabInfo: one tab of a JBTabs: its component, title, icon
// and the side component shown beside the tab strip while it is selected.
package com.intellij.ui.tabs

import javax.swing.Icon
import javax.swing.JComponent

class TabInfo(val component: JComponent) {
  internal var onChange: () -> Unit = {}

  var text: String = ""
    set(value) {
      field = value
      onChange()
    }

  var icon: Icon? = null
    set(value) {
      field = value
      onChange()
    }

  var sideComponent: JComponent? = null
    set(value) {
      field = value
      onChange()
    }
}
