/*
 * Reads the MCP host's texts from a resource bundle that is loaded lazily for the root locale, and
 * fills in arguments with MessageFormat.
 */
package com.google.aiplugin.mcp

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

/** The MCP host's user-visible texts, from `messages/McpHostBundle.properties`. */
object McpHostBundle {
  private const val BUNDLE = "messages.McpHostBundle"

  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, McpHostBundle::class.java.classLoader) }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    // Without params the pattern is returned as written, so quotes and braces stay literal; with
    // params, MessageFormat applies its quoting rules.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  @JvmStatic
  fun getMessage(key: String, vararg params: Any?): String = message(key, *params)

  @JvmStatic
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = Supplier { message(key, *params) }
}
