package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.util.ReferenceIcon
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** The file a code block's header names instead of its language: its icon (if any) and name. */
data class CodeChunkFileInfo(val icon: ReferenceIcon?, val fileName: String)

/** A diff block drawn as a diff: removed and added lines on the editor scheme's diff colours. */
@Composable
fun FormattedDiffCodeBlock(
  block: MarkdownBlock.CodeBlock,
  styling: MarkdownStyling.Code.Fenced,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(),
) {
  val rootStyling = JewelTheme.markdownStyling
  val renderer = remember(rootStyling) { CustomDiffBlockRenderer(isNewFile = false, styling = rootStyling, minimumWidthProvider = null) }
  renderer.render(block, true, {}, {}, modifier.padding(contentPadding))
}

/** The language of the file a unified diff changes, from its `+++`/`---` header's file name; plain text if none. */
fun inferLanguageMimeTypeFromDiff(diff: String): MimeType {
  val path =
    diff.lineSequence().firstOrNull { it.startsWith("+++ ") || it.startsWith("--- ") }
      ?.substring(4)?.trim()?.takeUnless { it == "/dev/null" }
      ?: return MimeType.Known.TEXT
  return when (path.substringAfterLast('.', "").lowercase()) {
    "kt", "kts" -> MimeType.Known.KOTLIN
    "java" -> MimeType.Known.JAVA
    "xml" -> MimeType.Known.XML
    "json" -> MimeType.Known.JSON
    else -> MimeType.Known.TEXT
  }
}
