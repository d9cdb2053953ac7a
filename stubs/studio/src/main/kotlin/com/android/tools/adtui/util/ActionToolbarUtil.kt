// Stand-in for the IDE's com.android.tools.adtui.util.ActionToolbarUtil.
package com.android.tools.adtui.util

import com.intellij.openapi.actionSystem.ActionToolbar

object ActionToolbarUtil {
  /** Lets the keyboard move through the toolbar's buttons. */
  @JvmStatic
  fun makeToolbarNavigable(toolbar: ActionToolbar) {
    toolbar.component.components.forEach { it.isFocusable = true }
  }
}
