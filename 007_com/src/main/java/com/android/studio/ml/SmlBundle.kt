package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

/** The assistant's user-visible texts, from `messages/SmlBundle.properties`. */
object SmlBundle {
  private const val BUNDLE = "messages.SmlBundle"

  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, SmlBundle::class.java.classLoader) }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  @JvmStatic
  fun getMessage(key: String, vararg params: Any?): String = message(key, *params)

  @JvmStatic
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = Supplier { message(key, *params) }
}
