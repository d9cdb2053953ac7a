// Stand-in for the Jewel bridge's retrieveEditorTextStyle(): the editor's text style (a monospaced font).
package org.jetbrains.jewel.bridge.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.bridge.toComposeColor

fun retrieveEditorTextStyle(): TextStyle {
  val fg = javax.swing.UIManager.getColor("EditorPane.foreground")?.toComposeColor() ?: Color(0xFF1E1F22)
  return TextStyle(color = fg, fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 17.sp)
}
