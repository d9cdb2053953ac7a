package com.android.studio.ml.util

/**
 * Cuts a Markdown text into its runs of text and its fenced code blocks, in order. A code block's
 * chunk starts with its opening ``` line and ends with its closing one (or the text's end, when it
 * is not closed).
 */
class MarkdownChunker {
  fun chunk(text: String): List<String> {
    val chunks = mutableListOf<String>()
    val current = StringBuilder()
    var inCode = false
    for (line in text.split('\n')) {
      val fence = line.trimStart().startsWith("```")
      if (fence && !inCode) {
        if (current.isNotEmpty()) chunks.add(current.toString())
        current.clear()
        current.append(line)
        inCode = true
      } else if (fence) {
        current.append('\n').append(line)
        chunks.add(current.toString())
        current.clear()
        inCode = false
      } else {
        if (current.isNotEmpty() || inCode) current.append('\n')
        current.append(line)
      }
    }
    if (current.isNotEmpty()) chunks.add(current.toString())
    return chunks
  }
}
