package com.android.tools.asfp.scope

import com.android.tools.asfp.project.AsfpProjectMetadata
import com.intellij.psi.PsiElement
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.ScopeOptimizer
import com.intellij.psi.search.SearchScope

/**
 * Restricts the [useScope][com.intellij.psi.PsiElement.getUseScope] of non-local elements to
 * everything outside the build's out/ directory, for projects that have an Android build top.
 */
class ExcludeOutUseScopeOptimizer : ScopeOptimizer {
  override fun getRestrictedUseScope(element: PsiElement): SearchScope? {
    val project = element.project
    // Without a build top there is no out/ to exclude; null leaves the use scope unrestricted.
    if (AsfpProjectMetadata.getInstance(project).androidBuildTopPath == null) return null
    // Local use scopes are left as they are.
    if (element.useScope is LocalSearchScope) return null

    return NotInOutDirectoryScope(project)
  }
}
