// Stand-in for Jewel's CodeHighlighter and LocalCodeHighlighter: turns code into styled text; the default
// one leaves the code unstyled.
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.jewel.foundation.code.MimeType

interface CodeHighlighter {
  fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString>
}

object NoOpCodeHighlighter : CodeHighlighter {
  override fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString> = flowOf(AnnotatedString(code))
}

val LocalCodeHighlighter = staticCompositionLocalOf<CodeHighlighter> { NoOpCodeHighlighter }
