package com.android.tools.asfp.scope

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ScopeOptimizer
import com.intellij.psi.search.SearchScope

/**
 * Restricts use scopes to everything outside the ".gen-source [read-only]" module.
 */
class GenImlScopeOptimizer : ScopeOptimizer {

    private var genIml: Module? = null

    override fun getRestrictedUseScope(element: PsiElement): SearchScope? {
        val project = element.project
        // Look the module up again when nothing is cached, the cached one is disposed or it belongs
        // to another project, so a recreated module is picked up.
        if (genIml != null) {
            if (genIml?.isDisposed == true || genIml?.project != project) {
                genIml = ModuleManager.getInstance(project).findModuleByName(".gen-source [read-only]")
            }
        } else {
            genIml = ModuleManager.getInstance(project).findModuleByName(".gen-source [read-only]")
        }
        // With no such module, null is returned and no narrower scope is offered.
        return genIml?.let { GlobalSearchScope.moduleScope(it) }?.let { GlobalSearchScope.notScope(it) }
    }
}
