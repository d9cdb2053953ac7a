/*
 * Wraps a search scope so that a file must pass the base scope and must not be the repo's out
 * directory or lie below it.
 */
package com.android.tools.asfp.scope

import com.android.tools.asfp.project.AsfpProjectManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.DelegatingGlobalSearchScope
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Path

internal class ExcludeOutDirectoryScope(
    baseScope: GlobalSearchScope,
    private val project: Project,
) : DelegatingGlobalSearchScope(baseScope) {

    override fun contains(file: VirtualFile): Boolean {
        if (!super.contains(file)) return false

        // If the config or repo is missing or the lookup throws, nothing is excluded.
        val outDir = try {
            AsfpProjectManager.getInstance(project).asfpConfig?.repo?.let { Path.of(it, "out") }
        } catch (_: Exception) {
            null
        } ?: return true

        val filePath = file.path
        val outPath = outDir.toString()
        // The trailing slash stops siblings from matching: with repo /r, /r/out/a is excluded but
        // /r/outside is kept.
        return filePath != outPath && !filePath.startsWith("$outPath/")
    }
}
