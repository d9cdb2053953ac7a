package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle

/** The texts of the Gemini features (agent tools, preview and project actions), from `messages/StudioGeminiBundle.properties`. */
object StudioGeminiBundle {
  private const val BUNDLE = "messages.StudioGeminiBundle"

  private val bundle: ResourceBundle by lazy {
    ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, StudioGeminiBundle::class.java.classLoader)
  }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
