// Stand-in for the Jewel bridge's JewelComposePanel: a Swing panel showing Compose content, with the stand-in
// theme's text colour and style.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import javax.swing.JComponent

fun JewelComposePanel(content: @Composable () -> Unit): JComponent =
  ComposePanel().apply { setContent(content) }
