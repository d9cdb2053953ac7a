// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.UnloadedModuleDescription: a module the project
// keeps unloaded.
package com.intellij.openapi.module

interface UnloadedModuleDescription {
  val name: String
}
