package com.android.tools.asfp.soong

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsDirectoryMapping
import com.intellij.vcsUtil.VcsUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path
import kotlin.io.path.isDirectory

/**
 * Performs VCS root modifications for [project].
 *
 * @param androidBuildTop The absolute path to Android build top.
 */
class VcsEditor(
    private val project: Project,
    private val androidBuildTop: Path,
) {
    /**
     * Starts from an empty list, so the final call replaces every existing project mapping instead
     * of adding to it.
     */
    suspend fun updateGitRoots(sourceRoots: Collection<Path>) {
        withContext(Dispatchers.IO) {
            var mappings = emptyList<VcsDirectoryMapping>()
            if (androidBuildTop.resolve(".git").isDirectory()) {
                mappings = VcsUtil.addMapping(mappings, androidBuildTop.toString(), "Git")
            }

            // Only roots under androidBuildTop are walked, so climbing parents always reaches
            // androidBuildTop and the loop ends there.
            sourceRoots
                .filter { it.startsWith(androidBuildTop) }
                .forEach {
                    // In case we have a case like ...external/foo/...bar/...baz, search upwards from
                    // the source root to get the containing Git repo (if any).
                    var potentialGitRepo = it
                    // androidBuildTop itself is mapped above, so a root equal to it adds nothing
                    // here.
                    while (potentialGitRepo != androidBuildTop) {
                        if (potentialGitRepo.resolve(".git").isDirectory()) {
                            mappings = VcsUtil.addMapping(mappings, potentialGitRepo.toString(), "Git")
                            // Only the innermost repo containing this root is mapped.
                            break
                        }

                        potentialGitRepo = potentialGitRepo.parent
                    }
                }

            ProjectLevelVcsManager
                .getInstance(project)
                .setDirectoryMappingsDoNotUse(mappings)
        }
    }
}
