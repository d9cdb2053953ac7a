// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.JavaModuleType: the Java module kind.
package com.intellij.openapi.module

class JavaModuleType private constructor() : ModuleType("JAVA_MODULE") {
  companion object {
    private val INSTANCE = JavaModuleType()

    @JvmStatic fun getModuleType(): ModuleType = INSTANCE
  }
}
