// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo: a gutter marker on
// [element]: its icon, tooltip, what clicking it does, and the related items it leads to.
package com.intellij.codeInsight.daemon

import com.intellij.navigation.GotoRelatedItem
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import java.awt.event.MouseEvent
import javax.swing.Icon

class RelatedItemLineMarkerInfo<T : PsiElement>(
  val element: T,
  val range: TextRange,
  val icon: Icon,
  private val tooltipProvider: ((T) -> String)?,
  private val navHandler: ((MouseEvent?, T) -> Unit)?,
  val alignment: GutterIconRenderer.Alignment,
  private val targets: () -> Collection<GotoRelatedItem>,
) {
  val lineMarkerTooltip: String? get() = tooltipProvider?.invoke(element)

  val relatedItems: Collection<GotoRelatedItem> get() = targets()

  /** Clicking the marker. */
  fun navigate(event: MouseEvent?) {
    navHandler?.invoke(event, element)
  }
}
