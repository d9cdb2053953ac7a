// Stand-in for the IntelliJ Platform's com.intellij.DynamicBundle: the messages of a resource bundle by key.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

abstract class DynamicBundle(private val pathToBundle: String) {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

  /** The message of [key], with [params] put in its `{0}`, `{1}`... */
  open fun getMessage(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
