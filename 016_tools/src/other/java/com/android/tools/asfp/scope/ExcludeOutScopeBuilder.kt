/*
 * Builds the project, all and content scopes as the parent does, then wraps each one in
 * ExcludeOutDirectoryScope so files under out are left out.
 */
package com.android.tools.asfp.scope

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScopeBuilderImpl

class ExcludeOutScopeBuilder(project: Project) : ProjectScopeBuilderImpl(project) {

    /**
     * myProject comes from the parent class and lets the wrapper read the repo config on each
     * contains check.
     */
    private fun excludeOut(scope: GlobalSearchScope): GlobalSearchScope = ExcludeOutDirectoryScope(scope, myProject)

    override fun buildProjectScope(): GlobalSearchScope = super.buildProjectScope().let {
        excludeOut(it)
    }

    override fun buildAllScope(): GlobalSearchScope = super.buildAllScope().let {
        excludeOut(it)
    }

    override fun buildContentScope(): GlobalSearchScope = super.buildContentScope().let {
        excludeOut(it)
    }
}
