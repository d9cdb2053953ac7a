package com.android.tools.ndk.sync

import java.nio.file.Path

/**
 * Merge source roots of a single native library.
 * Merging means to combine multiple source roots (given by paths, e.g. "app/src/main/cpp/folderX/src").
 * A directory is reported as a source root as soon as it has more than one child entry
 * (a nested source dir or itself being a source dir), unless it is one of the forbidden
 * directories or one of their parents.
 *
 * Example:
 *   Given
 *
 *     <root>/app1/src/main/cpp
 *     <root>/app1/src/main/cpp/utils
 *
 * results in
 *
 *     <root>/app1/src/main/cpp
 */
fun mergeSourceRoots(
    sourceDirs: List<Path>,
    forbiddenDirs: List<Path>
): List<Path> {
    // Forbidden dirs and all of their parents must never be returned as a merged root.
    val allForbiddenDirs = mutableSetOf<Path>().apply {
        forbiddenDirs.forEach { forbiddenDir ->
            if (!contains(forbiddenDir)) {
                // Walk up to the filesystem root. The check above skips a forbidden dir already
                // added as an earlier one's parent, because its own parents are then in the set
                // too.
                var current: Path? = forbiddenDir
                while (current != null) {
                    add(current)
                    current = current.parent
                }
            }
        }
    }

    val result = mutableListOf<Path>()
    sourceDirs.groupBy { it.root }.forEach { (root, sourceDirs) ->
        val sourceRootMap = SourceRootMap(root)

        sourceDirs.forEach { sourceDir ->
            var currentSourceRootMap = sourceRootMap

            // Walk down the tree, creating an entry for every name element of the path.
            for (part in sourceDir) {
                currentSourceRootMap =
                    currentSourceRootMap.children.computeIfAbsent(part.toString()) { name ->
                        SourceRootMap(currentSourceRootMap.path.resolve(name))
                    }
            }

            // Each leaf source dir, like the "ComplexCppCode" in <root>/app1/src/main/cpp/foo/bar/ComplexCppCode
            // gets a child SourceRootMap of the source dir itself under the key ".". This is used to mark it.
            currentSourceRootMap.children["."] = SourceRootMap(sourceDir)
        }

        result.addAll(countChildrenAndCollectSourceRoots(sourceRootMap, allForbiddenDirs))
    }

    return result
}

private fun countChildrenAndCollectSourceRoots(
    sourceRootMap: SourceRootMap,
    forbiddenDirs: Set<Path>
): List<Path> {
    // A forbidden dir is always descended into. A marker node has no children, so it returns its
    // own path unless that path is forbidden, in which case it yields nothing.
    return if (sourceRootMap.path in forbiddenDirs || sourceRootMap.children.size == 1) {
        sourceRootMap.children.values.flatMap {
            countChildrenAndCollectSourceRoots(it, forbiddenDirs)
        }
    } else {
        listOf(sourceRootMap.path)
    }
}
