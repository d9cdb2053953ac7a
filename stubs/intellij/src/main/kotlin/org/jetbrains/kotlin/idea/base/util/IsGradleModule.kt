// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.util.isGradleModule: whether a module was made by a
// Gradle sync.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module

val Module.isGradleModule: Boolean
  get() = ExternalSystemModulePropertyManager.getInstance(this).externalSystemId == "GRADLE"
