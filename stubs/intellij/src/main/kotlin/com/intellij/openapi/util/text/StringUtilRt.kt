// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.text.StringUtilRt.
package com.intellij.openapi.util.text

object StringUtilRt {
  /** [text] without one pair of surrounding double (or single) quotes. */
  @JvmStatic
  fun unquoteString(text: String): String =
    if (text.length >= 2 && (text.first() == '"' || text.first() == '\'') && text.last() == text.first()) text.substring(1, text.length - 1)
    else text
}
