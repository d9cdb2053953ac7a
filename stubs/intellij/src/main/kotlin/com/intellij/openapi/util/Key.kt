// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Key: a named, typed key.
package com.intellij.openapi.util

open class Key<T>(private val name: String) {
  init {
    @Suppress("LeakingThis")
    byName.putIfAbsent(name, this)
  }

  override fun toString() = name

  companion object {
    private val byName = java.util.concurrent.ConcurrentHashMap<String, Key<*>>()

    @JvmStatic fun <T> create(name: String) = Key<T>(name)

    /** The key first made with [name], if one was. */
    @JvmStatic fun findKeyByName(name: String): Key<*>? = byName[name]
  }
}
