// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.text.HtmlBuilder: builds an HTML text piece by piece.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val html = StringBuilder()

  /** Appends plain [text], escaped. */
  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { html.append(chunk) }

  fun br(): HtmlBuilder = apply { html.append("<br/>") }

  /** The text in `<html><body>`. */
  fun wrapWithHtmlBody(): HtmlChunk = HtmlChunk.raw("<html><body>$html</body></html>")
}
