package com.android.studio.ml.aida

import com.android.studio.ml.util.ContentUtils
import com.android.studio.ml.util.MarkdownChunker
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

private const val MARKDOWN_PARAGRAPH_DELIMITER = "\n\n"

/**
 * Process markdown files and emit complete code blocks and paragraphs. For text paragraphs, all
 * the text in between the current paragraph and the next paragraph break will be emitted as part
 * of the current paragraph. For example, if the paragraph delimiter is newline, markdown list
 * items won't be emitted one by one. For code blocks, all continuous code blocks for the same
 * language will be merged into one code block.
 */
fun Flow<Content.TextContent>.bufferedSegments(): Flow<Content.TextContent> = flow {
  var metadata: Map<String, Any> = mapOf()
  val citations = mutableListOf<Citation>()

  var textBuffer = ""
  var codeBuffer = ""
  var codeLanguage: MimeType? = null

  this@bufferedSegments.collect {
    // Verified responses skip buffering and go out as-is, without flushing any pending text or
    // code, and without touching metadata or citations.
    if (it.metadata["IS_VERIFIED_RESPONSE"] == true) {
      emit(it)
      return@collect
    }
    // Every buffered segment emitted from here on carries the metadata of the latest unverified
    // chunk.
    metadata = it.metadata
    citations.addAll(it.citations)
    val chunks = MarkdownChunker().chunk(it.text)
    for (text in chunks) {
      if (text.startsWith("```")) {
        if (textBuffer.isNotEmpty()) {
          textBuffer
            .split(MARKDOWN_PARAGRAPH_DELIMITER)
            .filterNot(String::isBlank)
            .map { text -> Content.TextContent(text, citations.toList(), metadata) }
            .forEach { content -> emit(content) }
          textBuffer = ""
          citations.clear()
        }
        val (code, language) = ContentUtils.getCodeAndLanguage(text, false)
        // Null to null counts as unchanged, so untagged blocks merge; null to a language, a
        // language to null, or one language to another starts a new block.
        val languageChanged =
          if (codeLanguage == null) {
            language != null
          } else {
            language == null || codeLanguage != language
          }

        // Code language changed - emit the existing code block
        if (codeBuffer.isNotEmpty() && languageChanged) {
          emit(
            Content.TextContent(
              ContentUtils.createCodeBlockString(codeBuffer, codeLanguage),
              citations.toList(),
              metadata,
            )
          )
          codeBuffer = ""
          codeLanguage = null
          citations.clear()
        }
        codeBuffer += code
        codeLanguage = language
      } else {
        // Any text chunk ends the pending code block, so code blocks separated by text are never
        // merged.
        if (codeBuffer.isNotEmpty()) {
          emit(Content.TextContent(ContentUtils.createCodeBlockString(codeBuffer, codeLanguage), citations.toList(), metadata))
          codeBuffer = ""
          codeLanguage = null
          citations.clear()
        }

        // Emit paragraphs except the last one since it may not be the end of paragraph
        val paragraphs = (textBuffer + text).split(MARKDOWN_PARAGRAPH_DELIMITER)
        paragraphs.dropLast(1)
          .filterNot(String::isBlank)
          .map { paragraph -> Content.TextContent(paragraph, citations.toList(), metadata) }
          .forEach { content -> emit(content) }
        // The tail may continue in the next chunk: "a\n\nb" emits "a" and keeps "b".
        textBuffer = paragraphs.last()
      }
    }
  }

  // At most one buffer is non-empty here, since filling either one empties the other.
  if (textBuffer.isNotBlank()) {
    emit(Content.TextContent(textBuffer, citations, metadata))
  }
  if (codeBuffer.isNotBlank()) {
    emit(Content.TextContent(ContentUtils.createCodeBlockString(codeBuffer, codeLanguage), citations, metadata))
  }
}
