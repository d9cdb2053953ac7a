// Stand-in for the IDE's com.android.tools.adtui.actions.DropDownAction: a toolbar group that opens as a menu.
package com.android.tools.adtui.actions

import com.intellij.openapi.actionSystem.DefaultActionGroup
import javax.swing.Icon

open class DropDownAction(title: String?, description: String?, icon: Icon?) : DefaultActionGroup(title, true) {
  init {
    templatePresentation.description = description
    templatePresentation.icon = icon
  }
}
