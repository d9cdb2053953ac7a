package com.android.tools.ndk.sync

import java.nio.file.Path

/**
 * Folds all source roots into a minimal amount of directories.
 * Warning: This method does not make any sanity check.
 *
 * For instance, with forbidden dirs ["/"]:
 *   Input: ["/a/b", "/a/b/c/d", "/a/b/c/e", "/x/y"]
 *   Output ["/a/b", "/x/y"]
 *
 * More details: It works by building a tree of paths in insertion order, then collecting the topmost nodes
 * that are not forbidden and do not have exactly one child.
 */
fun mergeSourceRoots(sourceDirs: List<Path>, forbiddenDirs: List<Path>): List<Path> {
  // Insert all forbidden dirs and their parents into the set, so they can't be added to result.
  val allForbiddenDirs = LinkedHashSet<Path>().apply {
    for (dir in forbiddenDirs) {
      // If dir is already present, all its parents were added with it, so the walk can stop.
      if (contains(dir)) continue  // Optimize for common case.
      var d: Path? = dir
      while (d != null) {
        add(d)
        d = d.parent
      }
    }
  }

  val result = mutableListOf<Path>()
  // Each filesystem root gets its own tree, since paths under different roots share no ancestor.
  for ((root, dirs) in sourceDirs.groupBy { it.root }) {
    val sourceRoot = SourceRootMap(root)
    for (dir in dirs) {
      var entry = sourceRoot
      for (name in dir) {
        entry = entry.children.computeIfAbsent(name.toString()) { key -> SourceRootMap(entry.path.resolve(key)) }
      }
      // The "." child marks dir itself as a source root, so the walk never goes below a listed
      // dir: for ["/a/b", "/a/b/c"], b has children "c" and "." and /a/b is returned.
      entry.children["."] = SourceRootMap(dir)
    }
    result.addAll(countChildrenAndCollectSourceRoots(sourceRoot, allForbiddenDirs))
  }
  return result
}

private fun countChildrenAndCollectSourceRoots(sourceRoot: SourceRootMap, forbiddenDirs: Set<Path>): List<Path> {
  // Add this node to result if:
  // 1. It is not forbidden
  // AND
  // 2. It has not exact one child
  if (!forbiddenDirs.contains(sourceRoot.path) && sourceRoot.children.size != 1) {
    // Stops descending; this path covers every source root beneath it.
    return listOf(sourceRoot.path)
  }
  // Forbidden or single-child nodes are skipped in favour of their children.
  return sourceRoot.children.values.flatMap { countChildrenAndCollectSourceRoots(it, forbiddenDirs) }
}

/**
 * A node in an ordered tree, which contains its children.
 * For example:
 * "/a/b/c" would result in:
 *   RootNode
 *      [a -> ANode]
 *            [b -> BNode]
 *                [c -> CNode]
 */
private data class SourceRootMap(val path: Path, val children: HashMap<String, SourceRootMap> = LinkedHashMap())
