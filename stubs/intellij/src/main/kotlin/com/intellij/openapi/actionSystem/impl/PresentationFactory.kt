// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.PresentationFactory: one presentation per
// action (a copy of its template presentation), kept while the factory lives.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation

class PresentationFactory {
  private val presentations = HashMap<AnAction, Presentation>()

  fun getPresentation(action: AnAction): Presentation = presentations.getOrPut(action) { action.templatePresentation.clone() }
}
