package com.google.aiplugin.mcp.config

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import org.jetbrains.jewel.bridge.theme.retrieveEditorTextStyle

private val KEY_COLOR = Color(0xFF9876AA)
private val STRING_COLOR = Color(0xFF6A8759)
private val NUMBER_COLOR = Color(0xFF6897BB)
private val LITERAL_COLOR = Color(0xFFCC7832)
private val TOKEN = Regex("\"(?:\\\\.|[^\"\\\\])*\"?|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null")

/**
 * [text] in the editor's font, with JSON's keys, strings, numbers and literals coloured; text that
 * is not valid JSON is coloured as far as its tokens go.
 */
fun getJsonHighlightedText(text: String): AnnotatedString = buildAnnotatedString {
  val editorStyle = retrieveEditorTextStyle()
  pushStyle(editorStyle.toSpanStyle())
  var last = 0
  for (match in TOKEN.findAll(text)) {
    append(text.substring(last, match.range.first))
    val token = match.value
    val color = when {
      token.startsWith("\"") && text.substring(match.range.last + 1).trimStart().startsWith(":") -> KEY_COLOR
      token.startsWith("\"") -> STRING_COLOR
      token[0] == '-' || token[0].isDigit() -> NUMBER_COLOR
      else -> LITERAL_COLOR
    }
    withStyle(SpanStyle(color = color)) { append(token) }
    last = match.range.last + 1
  }
  append(text.substring(last))
  pop()
}
