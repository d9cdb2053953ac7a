/*
 * Looks up user-visible texts by key in a bundle loaded on first use with the root locale,
 * formatting placeholders only when parameters are given.
 */
package com.google.aiplugin.agents

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

/** The agent framework's user-visible texts, from `messages/AgentsCoreBundle.properties`. */
object AgentsCoreBundle {
  private const val BUNDLE = "messages.AgentsCoreBundle"

  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, AgentsCoreBundle::class.java.classLoader) }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    // Without params, quotes and braces in the pattern are left as written rather than read as
    // format syntax.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  @JvmStatic
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = Supplier { message(key, *params) }
}
