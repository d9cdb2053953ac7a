// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.SimpleDataContext: a context holding the project.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

object SimpleDataContext {
  @JvmStatic
  fun builder() = Builder()

  /** Collects values by key into a data context. */
  class Builder {
    private val values = mutableMapOf<String, Any?>()
    fun <T> add(key: com.intellij.openapi.actionSystem.DataKey<T>, value: T?) = apply { values[key.name] = value }
    fun build(): DataContext = DataContext { id -> values[id] }
  }

  @JvmStatic
  fun getProjectContext(project: Project?): DataContext =
    DataContext { id -> if (id == CommonDataKeys.PROJECT.name) project else null }
}
