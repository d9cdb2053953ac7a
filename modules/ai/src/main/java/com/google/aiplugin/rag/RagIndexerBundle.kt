/*
 * Looks up the search tools' texts by key from a root-locale bundle that is loaded once, on first
 * use.
 */
package com.google.aiplugin.rag

import java.text.MessageFormat
import java.util.ResourceBundle

/** The texts of the code and documentation search tools, from `messages/RagIndexerBundle.properties`. */
object RagIndexerBundle {
  private const val BUNDLE = "messages.RagIndexerBundle"

  private val bundle: ResourceBundle by lazy {
    ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, RagIndexerBundle::class.java.classLoader)
  }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    // Without params the pattern comes back untouched, so MessageFormat never reads its quotes or
    // braces.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
