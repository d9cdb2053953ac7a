// Stand-in for the IntelliJ Platform's com.intellij.psi.ResolveScopeEnlarger (extension `resolveScopeEnlarger`): more
// files that references in a file may resolve to.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.SearchScope

abstract class ResolveScopeEnlarger {
  abstract fun getAdditionalResolveScope(file: VirtualFile, project: Project): SearchScope?
}
