// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.ActionPopupOptions: how an action group popup lists its
// actions (here only whether disabled actions are shown).
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Condition

class ActionPopupOptions private constructor(val showDisabledActions: Boolean) {
  companion object {
    @JvmStatic
    fun create(
      showNumbers: Boolean,
      useAlphaAsNumbers: Boolean,
      showDisabledActions: Boolean,
      honorActionMnemonics: Boolean,
      maxRowCount: Int,
      autoSelection: Boolean,
      preselectCondition: Condition<in AnAction>?,
    ): ActionPopupOptions = ActionPopupOptions(showDisabledActions)
  }
}
