// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.text.HtmlChunk: a piece of HTML.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val html: String) {
  override fun toString() = html

  companion object {
    @JvmStatic
    fun empty() = HtmlChunk("")

    /** Plain [text], escaped. */
    @JvmStatic
    fun text(text: String) = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
  }
}
