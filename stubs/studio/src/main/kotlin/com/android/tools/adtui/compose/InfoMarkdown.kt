// Stand-in for the IDE's adtui InfoMarkdown: Markdown text in the secondary (info) colour, links handed to onUrlClick.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import kotlin.coroutines.CoroutineContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.markdownStyling

@Composable
fun InfoMarkdown(
  text: String,
  modifier: Modifier = Modifier,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  textEditorTextStyle: TextStyle = JewelTheme.editorTextStyle,
  onUrlClick: (String) -> Unit = {},
  renderingDispatcher: CoroutineContext? = null,
) {
  val info = JewelTheme.globalColors.text.info
  val styling = JewelTheme.markdownFactory.createStyling(textStyle.copy(color = info), textEditorTextStyle.copy(color = info))
  Markdown(text, modifier, styling, onUrlClick = onUrlClick)
}
