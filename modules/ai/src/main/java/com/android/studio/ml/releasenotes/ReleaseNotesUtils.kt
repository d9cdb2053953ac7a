package com.android.studio.ml.releasenotes

/** Turns a release notes page's HTML into plain Markdown for the model. */
object ReleaseNotesUtils {
  private val JUNK_ELEMENTS = Regex("<(script|style|nav|header|footer|devsite-[\\w-]+|aside)\\b.*?</\\1>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
  private val COMMENT = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)

  /** The page without the documentation site's scripts, styles, navigation and widgets. */
  fun stripDacHtmlJunk(html: String): String = JUNK_ELEMENTS.replace(COMMENT.replace(html, ""), "")

  /** Headings, list items, links, code and paragraphs as Markdown; other tags dropped, entities decoded. */
  fun convertToMarkdown(html: String): String {
    var text = html
    text = Regex("<h([1-6])[^>]*>(.*?)</h\\1>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
      .replace(text) { "\n\n" + "#".repeat(it.groupValues[1].toInt()) + " " + it.groupValues[2] + "\n\n" }
    text = Regex("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
      .replace(text) { "[${it.groupValues[2]}](${it.groupValues[1]})" }
    text = Regex("<code[^>]*>(.*?)</code>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).replace(text) { "`${it.groupValues[1]}`" }
    text = Regex("<li[^>]*>", RegexOption.IGNORE_CASE).replace(text, "\n- ")
    text = Regex("<br\\s*/?>|</?(p|div|ul|ol|tr|table)[^>]*>", RegexOption.IGNORE_CASE).replace(text, "\n\n")
    text = Regex("<[^>]+>").replace(text, "")
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
      .replace("&nbsp;", " ").replace("&amp;", "&")
  }

  /** The Markdown with its lines' trailing spaces removed and runs of blank lines made one. */
  fun stripMarkdownJunk(markdown: String): String =
    markdown.lines().joinToString("\n") { it.trimEnd() }.replace(Regex("\n{3,}"), "\n\n").trim()
}
