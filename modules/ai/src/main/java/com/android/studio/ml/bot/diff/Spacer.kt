package com.android.studio.ml.bot.diff

import com.intellij.openapi.actionSystem.DecorativeElement
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import javax.swing.Box
import javax.swing.JComponent

/** An empty gap between toolbar actions (written from its callers). */
class Spacer : DecorativeElement(), CustomComponentAction {
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent = Box.createHorizontalStrut(8) as JComponent
}
