/*
 * Looks up the assistant's texts by key through DynamicBundle, with static accessors for Java
 * callers.
 */
package com.android.studio.ml

import java.util.function.Supplier

/** The assistant's user-visible texts, from `messages/SmlBundle.properties`. */
object SmlBundle : com.intellij.DynamicBundle("messages.SmlBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = super.getMessage(key, *params)

  /**
   * Delegates to message, which calls the superclass lookup directly, so the two do not recurse.
   */
  override fun getMessage(key: String, vararg params: Any?): String = message(key, *params)

  @JvmStatic
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = Supplier { message(key, *params) }
}
