// Stand-in for the IDE's com.android.tools.adtui.compose.StudioComposePanel: a Swing component showing a composable.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import java.awt.BorderLayout
import javax.swing.JPanel

class StudioComposePanel(content: @Composable () -> Unit) : JPanel(BorderLayout()) {
  init {
    add(ComposePanel().apply { setContent(content) }, BorderLayout.CENTER)
  }
}
