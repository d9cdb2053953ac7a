// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DataKey.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

/** A typed name of data in a [DataContext]; one instance per name. */
class DataKey<T> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  fun `is`(dataId: String): Boolean = name == dataId

  override fun toString() = name

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
  }
}
