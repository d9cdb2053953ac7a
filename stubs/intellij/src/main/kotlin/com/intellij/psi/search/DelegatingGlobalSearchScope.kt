// Stand-in for the IntelliJ Platform's com.intellij.psi.search.DelegatingGlobalSearchScope: a scope that answers as
// the scope it wraps unless a subclass says otherwise.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

open class DelegatingGlobalSearchScope(@JvmField protected val myBaseScope: GlobalSearchScope) : GlobalSearchScope(null as java.nio.file.Path?) {
  override fun getProject(): com.intellij.openapi.project.Project? = myBaseScope.project

  override fun contains(file: VirtualFile): Boolean = myBaseScope.contains(file)

  override fun isSearchInLibraries(): Boolean = myBaseScope.isSearchInLibraries

  override fun isSearchInModuleContent(aModule: Module): Boolean = myBaseScope.isSearchInModuleContent(aModule)

  override fun getDisplayName(): String = myBaseScope.displayName
}
