// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Key: a named, typed key.
package com.intellij.openapi.util

open class Key<T>(private val name: String) {
  init {
    @Suppress("LeakingThis")
    byName.putIfAbsent(name, this)
  }

  override fun toString() = name

  /** The value [holder] keeps under this key, or [defaultValue]. */
  open fun get(holder: UserDataHolder?, defaultValue: T): T = holder?.getUserData(this) ?: defaultValue

  /** The value [holder] keeps under this key, or null. */
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)

  /** Keeps [value] on [holder] under this key. */
  fun set(holder: UserDataHolder?, value: T?) = holder?.putUserData(this, value)

  companion object {
    private val byName = java.util.concurrent.ConcurrentHashMap<String, Key<*>>()

    @JvmStatic fun <T> create(name: String) = Key<T>(name)

    /** The key first made with [name], if one was. */
    @JvmStatic fun findKeyByName(name: String): Key<*>? = byName[name]
  }
}
