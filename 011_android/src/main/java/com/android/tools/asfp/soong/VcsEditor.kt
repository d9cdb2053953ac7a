/*
 * Rebuilds the project's VCS directory mappings as a sorted list of Git roots. The model overload
 * gathers every source root under each iml's content roots that is neither generated nor a jar,
 * then passes those paths on. The path overload works on the IO dispatcher. It resolves each path
 * against androidBuildTop, skips anything under out, and walks upward until it finds a .git entry
 * or a root it already knows.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsDirectoryMapping
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VcsEditor(private val project: Project) {
    /** Iterates over the paths in each module and updates VCS roots to known git paths. */
    suspend fun updateGitRoots(projectModel: SoongIdeaProject) {
        updateGitRoots(
            projectModel.androidBuildTop,
            projectModel.imls
                .flatMap { iml -> iml.contentRoots.flatMap {
                    // Generated and jar source roots are filtered out here, so they never
                    // contribute a Git root.
                    content -> content.sourceRoots.filter { !it.isGenerated && !it.isJar }.map { it -> it.path }
                } })
    }

    /** Iterates over absolute paths in sourceDirs and updates VCS roots to known git paths. */
    suspend fun updateGitRoots(androidBuildTop: Path, sourceDirs: Collection<Path>) =
        withContext(Dispatchers.IO) {
            // Normalized so the startsWith check matches the normalized source paths it is
            // compared against.
            val outDir = androidBuildTop.resolve("out").normalize()
            val validGitRoots = mutableSetOf<Path>()

            // specifically seed android root path -- in case it is not inferred from any of the paths.
            if (Files.exists(androidBuildTop.resolve(".git"))) {
                // findGitRoot stops before reaching androidBuildTop, so the top itself can only
                // become a mapping through this check.
                validGitRoots.add(androidBuildTop);
            }

            (sourceDirs.mapTo(LinkedHashSet()) { androidBuildTop.resolve(it).normalize() }).forEach {
                if (!it.startsWith(outDir)) {
                    // Passing the growing set lets later paths in the same repository stop at an
                    // already found root.
                    val gitRoot = findGitRoot(it, androidBuildTop, validGitRoots)
                    if (gitRoot != null) {
                        validGitRoots.add(gitRoot)
                    }
                }
            }

            val vcsManager = ProjectLevelVcsManager.getInstance(project)
            val mappings = validGitRoots.sorted().map {
                VcsDirectoryMapping(it.toString(), "Git")
            }
            // This assignment replaces every earlier mapping; an empty list clears them all.
            vcsManager.directoryMappings = mappings
        }

    private fun findGitRoot(startPath: Path, androidBuildTop: Path, knownGitRoots: Set<Path>): Path? {
        if (!startPath.startsWith(androidBuildTop)) {
            return null
        }

        var current: Path? = startPath
        // The walk excludes androidBuildTop itself. For example, top/a/b checks b and then a, then
        // stops and returns null.
        while (current != null && current != androidBuildTop) {
            if (knownGitRoots.contains(current)) {
                return current
            }

            val gitPath = current.resolve(".git");
            if (Files.exists(gitPath)) {
                return current
            }
            current = current.parent
        }
        return null
    }

}
