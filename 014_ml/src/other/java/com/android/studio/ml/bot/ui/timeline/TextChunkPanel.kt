package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.MessageChunk.TextMessageChunk
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.addParagraphStyleToHead
import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.createTimelineCss
import com.android.studio.ml.util.injectSpacingStylesInHead
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.android.studio.ml.util.removeFirstParagraphTopMargin
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBFont
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * ChunkPanel showing text messages (or text parts of the messages).
 */
class TextChunkPanel(
  disposable: Disposable,
  onCopyMessage: () -> Unit,
  onAddToLibrary: AddToPromptLibraryActionContext,
) : ChunkPanel<TextMessageChunk>(disposable) {
  private val logger = Logger.getInstance(TextChunkPanel::class.java)

  private val messageText: SelectableTextPane = SelectableTextPane(
    onCopyWithoutSelection = onCopyMessage,
    addToLibraryContext = onAddToLibrary
  )

  private var _chunks: List<TextMessageChunk> = listOf()

  val chunks: List<TextMessageChunk>
    get() = _chunks

  init {
    setContent(messageText)
    isOpaque = false
    updateEditorPaneStyle()
    // Styles are reapplied after each look-and-feel change for as long as the disposable lives.
    disposable.afterLaFChanges { updateEditorPaneStyle() }
    registerUiInspectorInfoProvider(this) {
      // The inspector shows the message text without its markup.
      mapOf("logicalText" to Jsoup.parse(messageText.text).text())
    }
  }

  private fun updateEditorPaneStyle() {
    messageText.font = JBFont.label()
    messageText.foreground = StudioBotUi.Colors.Timeline.Chunk.foreground()
    messageText.resetEditorKit(createTimelineCss())
  }

  @RequiresEdt
  override fun displayChunk() {
    logger.trace("Displaying text chunk: $chunk")
    // remove the first paragraph's margin-top, so that it doesn't have any additional space above it
    messageText.text = chunk.text.removeFirstParagraphTopMargin().injectSpacingStylesInHead()
    // Displaying replaces the chunk list with the single chunk; appendChunk adds to it.
    _chunks = listOf(chunk)
    revalidateAndRepaint(this)
  }

  /**
   * Joins the current text in [messageText] with the new [chunk] allowing for incremental [TextMessageChunk]s
   * to be appended as they stream in.
   *
   * The text is parsed into JSoup [Element]s and then the relevant elements are appended as child-nodes to the existing
   * text's document body element.
   */
  fun appendChunk(chunk: TextMessageChunk) {
    // The whole current text is parsed again on every append, so the cost grows with the message
    // length.
    val currentDocument = Jsoup.parse(messageText.text)
    val newDocument = Jsoup.parse(chunk.text)

    val newElements = newDocument.extractOrCreateRootElement {
      // Wraps "lone" child nodes that are not block elements so that text spacing continues to look the same.
      currentDocument.createElement("span")
    }
    val body = currentDocument.body()
    body.appendChildren(newElements)

    currentDocument.addParagraphStyleToHead()
    val newHtml = currentDocument.outerHtml()

    // The kit is reset first because the fresh document is created from it and takes its
    // stylesheet.
    messageText.resetEditorKit(createTimelineCss())
    // start from a fresh document so that the whole text is parsed again
    messageText.document = messageText.editorKit.createDefaultDocument()
    messageText.text = newHtml

    // The chunk is recorded only after its text has been set.
    _chunks += chunk
  }

  /**
   * Takes the HTML present in the Document and prepares the body children Elements so that each is wrapped/unwrapped
   * as necessary to ensure the HTML looks as-expected even if streaming the content in with potentially missing elements.
   * Elements with blank text are dropped.
   */
  private fun Document.extractOrCreateRootElement(wrapperElementProducer: () -> Element): List<Element> {
    // Consecutive inline nodes share one wrapper, and a non-wrappable element closes it, e.g. text
    // "a", <b>, <p>, text "d" gives [span(a, b), p, span(d)].
    val originalChildren = body().childNodes().toList()
    val newChildren = mutableListOf<Element>()
    // the optional wrapper element
    var wrapperElement: Element? = null
    for (originalChild in originalChildren) {
      if (originalChild is Element && !originalChild.needsWrapping()) {
        wrapperElement?.let {
          newChildren.add(it)
          wrapperElement = null
        }
        newChildren.add(originalChild)
      }
      else {
        // The wrapper is created only when an inline node follows a block element or starts the
        // body.
        if (wrapperElement == null) {
          wrapperElement = wrapperElementProducer.invoke()
        }
        wrapperElement.appendChild(originalChild)
      }
    }
    wrapperElement?.let { newChildren.add(it) }
    // Elements with blank text are dropped, e.g. a wrapper holding only a <br>.
    return newChildren.filterNot { it.text().isBlank() }
  }

  /**
   * Returns true if the element should be wrapped for spacing.
   */
  private fun Element.needsWrapping(): Boolean {
    val tagName = tagName()
    // Tag names are lowercased before the lookup, so the list must hold lowercase names.
    return wrappableTags.contains(tagName.lowercase())
  }

  companion object {
    // list of tags we wrap in a <span> to provide similar styling to <p>
    private val wrappableTags = listOf(
      "span",
      "div",
      "code",
      "a",
      "br",
      "b",
      "strong",
      "i",
      "em",
      "abbr",
      "del",
      "cite",
      "ins",
      "small",
      "label",
      "sub",
      "sup",
      "u",
      "wbr",
    )
  }
}
