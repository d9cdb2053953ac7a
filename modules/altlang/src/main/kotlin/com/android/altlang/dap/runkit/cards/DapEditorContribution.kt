package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import javax.swing.JComponent

/** An editor of a part of the launch template that a check box can't express (e.g. a list of directories). */
interface DapEditorContribution {
  val id: String
  val title: String

  fun hasValue(model: DapLaunchTemplateModel): Boolean

  fun clearValue(model: DapLaunchTemplateModel)

  fun createComponent(model: DapLaunchTemplateModel): JComponent
}
