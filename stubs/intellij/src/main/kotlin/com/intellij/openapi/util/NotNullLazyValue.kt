// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.NotNullLazyValue: a value computed on first use.
package com.intellij.openapi.util

abstract class NotNullLazyValue<T : Any> {
  abstract fun getValue(): T

  companion object {
    @JvmStatic
    fun <T : Any> createValue(supplier: () -> T): NotNullLazyValue<T> = object : NotNullLazyValue<T>() {
      private val computed = lazy(supplier)

      override fun getValue(): T = computed.value
    }
  }
}
