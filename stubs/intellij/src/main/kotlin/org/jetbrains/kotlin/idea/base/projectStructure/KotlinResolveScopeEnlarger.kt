// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.projectStructure.KotlinResolveScopeEnlarger
// (extension `org.jetbrains.kotlin.resolveScopeEnlarger`): more files a module's Kotlin code may resolve to.
package org.jetbrains.kotlin.idea.base.projectStructure

import com.intellij.openapi.module.Module
import com.intellij.psi.search.SearchScope

interface KotlinResolveScopeEnlarger {
  fun getAdditionalResolveScope(module: Module, isTestScope: Boolean): SearchScope?
}
