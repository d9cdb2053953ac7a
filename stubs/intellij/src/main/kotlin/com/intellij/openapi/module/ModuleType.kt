// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.ModuleType: a kind of module, by its id.
package com.intellij.openapi.module

open class ModuleType(val id: String) {
  override fun toString() = id
}
