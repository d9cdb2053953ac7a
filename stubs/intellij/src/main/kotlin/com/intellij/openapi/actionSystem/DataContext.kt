// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DataContext.
package com.intellij.openapi.actionSystem

/** The data an action event carries, by key name (see [CommonDataKeys]). */
fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
    @JvmField
    val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}
