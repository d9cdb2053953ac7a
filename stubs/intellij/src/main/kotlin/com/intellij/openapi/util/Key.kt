// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Key: a named, typed key.
package com.intellij.openapi.util

open class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String) = Key<T>(name)
  }
}
