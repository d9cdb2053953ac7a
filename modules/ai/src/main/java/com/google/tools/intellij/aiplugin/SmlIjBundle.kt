/*
 * Looks up user-visible texts by key in one resource bundle, loaded once on first use, and fills
 * numbered placeholders only when arguments are given.
 */
package com.google.tools.intellij.aiplugin

import java.text.MessageFormat
import java.util.ResourceBundle

/** The AI plug-in's user-visible texts (tiers, onboarding, notifications, settings), from `messages/SmlIjBundle.properties`. */
object SmlIjBundle {
  private const val BUNDLE = "messages.SmlIjBundle"

  private val bundle: ResourceBundle by lazy {
    // Root locale, so the same texts load whatever the IDE's locale; the plug-in's own class
    // loader finds the properties file.
    ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, SmlIjBundle::class.java.classLoader)
  }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    // With no arguments the pattern is returned untouched, so apostrophes and braces are not
    // treated as MessageFormat syntax.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
