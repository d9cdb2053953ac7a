// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBarWidget: one entry of the status bar.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.Icon

interface StatusBarWidget : Disposable {
  fun ID(): String

  fun getPresentation(): WidgetPresentation? = null

  fun install(statusBar: StatusBar) {}

  override fun dispose() {}

  /** What the status bar shows for the widget. */
  interface WidgetPresentation {
    fun getTooltipText(): String? = null

    fun getClickConsumer(): Consumer<MouseEvent>? = null
  }

  interface IconPresentation : WidgetPresentation {
    fun getIcon(): Icon?
  }

  interface TextPresentation : WidgetPresentation {
    fun getText(): String
  }

  /** A widget that each project frame gets its own copy of. */
  interface Multiframe : StatusBarWidget {
    fun copy(): StatusBarWidget
  }
}
