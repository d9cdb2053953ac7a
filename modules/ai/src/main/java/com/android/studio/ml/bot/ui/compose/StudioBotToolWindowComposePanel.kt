package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import com.android.tools.adtui.compose.StudioTheme
import java.awt.BorderLayout
import javax.swing.JPanel
import org.jetbrains.jewel.bridge.JewelComposePanel

/** The Swing panel of a chat tool window content: it shows [content] in the IDE's Compose theme. */
class StudioBotToolWindowComposePanel(content: @Composable () -> Unit) : JPanel(BorderLayout()) {
  init {
    add(JewelComposePanel { StudioTheme(content) }, BorderLayout.CENTER)
  }
}
