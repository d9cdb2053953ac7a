package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlin.io.path.relativeTo

/**
 * Given a list of source roots and their symlinks, creates mirrored source roots where the sources
 * of the real path are mirrored in the source roots of the symlink paths.
 *
 * For instance, consider the following source roots:
 * ["a/b/c/d": "pkg1"]
 * And symlinks:
 * ["a/b/c/d": ["a/e/f/g", "a/h/i/j"]]
 *
 * Then two mirrored source roots will be created:
 * ["a/e/f/g": "pkg1", "a/h/i/j": "pkg1"]
 */
fun symlinkSourceRootsFor(
    existingSourceRoots: Map<Path, ModuleEditor.SourceRootData>,
    realPath: Path,
    symlinks: List<Path>,
) = buildList {
    // Path.startsWith compares whole name elements, so a/b/cd is not under a/b/c. A root equal to
    // realPath gives an empty relPath and maps to the symlink itself.
    existingSourceRoots.forEach { (absolutePath, data) ->
        if (absolutePath.startsWith(realPath)) {
            // Get the relative path between the source root and the real path
            val relPath = absolutePath.relativeTo(realPath)
            symlinks.forEach forEachSymLinkSourcePath@{ symlink ->
                // Apply the relative path to match the subfolder structure of the symlink
                val symlinkSourceRoot = symlink.resolve(relPath)
                if (existingSourceRoots.containsKey(symlinkSourceRoot)) {
                    // The mirrored path is already a source root of the module; keep the
                    // existing one instead of adding a mirrored copy.
                    return@forEachSymLinkSourcePath
                }
                // The copy keeps the original root's package prefix, test and jar flags; only the
                // path changes.
                add(
                    ModuleEditor.SourceRootData(
                        symlinkSourceRoot,
                        data.packagePrefix,
                        data.isTestSource,
                        data.isJar,
                    )
                )
            }
        }
    }
}
