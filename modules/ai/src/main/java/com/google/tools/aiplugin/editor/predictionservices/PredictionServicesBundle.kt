/*
 * Looks up the texts of the next edit prediction settings in one properties bundle, which is
 * loaded on first use, and fills their placeholders with MessageFormat.
 */
package com.google.tools.aiplugin.editor.predictionservices

import java.text.MessageFormat
import java.util.ResourceBundle

/** The texts of next edit prediction's settings, from `messages/PredictionServicesBundle.properties`. */
object PredictionServicesBundle {
  private const val BUNDLE = "messages.PredictionServicesBundle"

  private val bundle: ResourceBundle by lazy {
    ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, PredictionServicesBundle::class.java.classLoader)
  }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    // Without params the pattern comes back as written, so its quotes and braces are not
    // processed.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
