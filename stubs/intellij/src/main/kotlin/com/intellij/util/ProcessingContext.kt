// Stand-in for the IntelliJ Platform's com.intellij.util.ProcessingContext: values shared by the steps of one lookup.
package com.intellij.util

class ProcessingContext {
  private val values = HashMap<Any, Any?>()

  fun put(key: Any, value: Any?) {
    values[key] = value
  }

  fun get(key: Any): Any? = values[key]
}
