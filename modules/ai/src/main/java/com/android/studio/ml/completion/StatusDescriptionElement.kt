package com.android.studio.ml.completion

import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DecorativeElement

/** The inline completion widget's tooltip while completion works. */
internal val activeStatusString: String
  get() = SmlBundle.message("sml.completion.statusBarWidget.status.active", ProductBrandingProvider.getInstance().completionStatusProductPrefix)

/** The widget's tooltip while completion does not work (the menu's first row says why). */
internal val inactiveStatusString: String
  get() = SmlBundle.message("sml.completion.statusBarWidget.status.inactive", ProductBrandingProvider.getInstance().completionStatusProductPrefix)

/** The first row of the widget's menu: why completion does not work ([text]); hidden when it works (no text). */
internal class StatusDescriptionElement(private val text: String?) : DecorativeElement() {
  init {
    templatePresentation.text = text
  }

  override fun update(e: AnActionEvent) {
    e.presentation.text = text
    e.presentation.isVisible = text != null
    e.presentation.isEnabled = false
  }
}
