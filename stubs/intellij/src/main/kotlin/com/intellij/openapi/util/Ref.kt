// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Ref: a holder of one value that callees may set.
package com.intellij.openapi.util

class Ref<T>(private var value: T? = null) {
  fun get(): T? = value

  fun set(value: T?) {
    this.value = value
  }

  val isNull: Boolean get() = value == null
}
