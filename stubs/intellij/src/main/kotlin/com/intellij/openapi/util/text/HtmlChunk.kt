// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.text.HtmlChunk: a piece of HTML.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val html: String) {
  override fun toString() = html

  /** This chunk as code. */
  fun code(): HtmlChunk = HtmlChunk("<code>$html</code>")

  companion object {
    @JvmStatic
    fun empty() = HtmlChunk("")

    /** Given HTML, as it is. */
    @JvmStatic
    fun raw(html: String) = HtmlChunk(html)

    /** Plain [text], escaped. */
    @JvmStatic
    fun text(text: String) = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
  }
}
