// Stand-in for the IntelliJ Platform's com.intellij.util.io.URLUtil: encodes a URL component as JavaScript's
// encodeURIComponent does (spaces as %20).
package com.intellij.util.io

import java.net.URLEncoder

object URLUtil {
  @JvmStatic
  fun encodeURIComponent(s: String): String =
    URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20").replace("%21", "!").replace("%27", "'")
      .replace("%28", "(").replace("%29", ")").replace("%7E", "~")
}
