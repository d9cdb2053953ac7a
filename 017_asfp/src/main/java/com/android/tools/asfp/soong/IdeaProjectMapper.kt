package com.android.tools.asfp.soong

import com.android.tools.asfp.config.AsfpProjectConfig
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * A strategy interface to express create IdeaProjects from abstract types like Soong build-graph
 * information. The result of this operation is an iml module file. It performs no I/O.
 */
interface IdeaProjectMapper {

  /**
   * Create a single IntelliJ project representation for all the given modules.
   */
  fun projectForModules(
    config: AsfpProjectConfig,
    mergedModuleInfo: MergedModuleInfo<*>
  ): SoongIdeaProject

  companion object Util {
    private val LOG: Logger
      get() = Logger.getInstance(IdeaProjectMapper::class.java)

    val INTERMEDIATES_DIR: Path = Paths.get("out", "soong", ".intermediates")

    /**
     * Prune given targets for nesting. There are potentialy overlapping content roots. Remove
     * any paths where an earlier path is a prefix. For example, in the given list, this function
     * returns /a, /e/c and /d but not /a/b (contained within /a) and /a/b/c (contained within /a):
     * /a
     * /e/c
     * /d
     * /a/b
     * /a/b/c
     */
    fun pruneTargetPaths(targets: List<String>): Set<Path> {
      val ret = mutableSetOf<Path>()
      // Paths are compared by whole name elements, so /ab is not counted as nested in /a.
      targets
        .map { Path.of(it).normalize() }
        .distinct()
        .sortedBy { it.nameCount }
        .forEach {
          if (ret.contains(it)) return@forEach // Skip duplicates
          if (ret.any { ret -> it.startsWith(ret) }) return@forEach // Skip nested
          ret.add(it)
        }

      return ret
    }

    /**
     * Take a filesystem relative path and modify it to be a unique representation useful for
     * naming an iml file. This implementation is simple; replace separators with dots.
     *
     * This function expects root-relative paths only.
     */
    fun createUniqueImlNameFromPath(relPath: Path): String {
      // An absolute path would start with a separator and yield a name beginning with a dot.
      if (relPath.isAbsolute) {
        throw IllegalArgumentException("Path ($relPath) must be relative to repo checkout")
      }

      // For example, frameworks/base becomes frameworks.base where the separator is '/'.
      return relPath.toString().replace(File.separatorChar, '.')
    }

    /**
     * Create content roots given a collection of given sourceRoots (roots of sources on disk) and
     * canonicalRoots (e.g. out/soong/ for intermediates in the output directory).
     */
    fun contentEntriesForSourceRoots(
      sourceRoots: List<SoongSourceRoot>,
      canonicalPaths: List<Path>,
      excludeIfEmpty: Boolean = true
    ): List<SoongContentRoot> {
      val contentRoots = mutableListOf<SoongContentRoot>()

      // If there are multiple of the same source roots, remove them.
      val uniqueSourceRoots = sourceRoots.distinctBy { it.path }

      // For canonical paths, associate the relevant source roots
      canonicalPaths.forEach {
        // With overlapping canonical paths, one source is attached to every canonical root that
        // contains it.
        val forCanonical = uniqueSourceRoots.filter { source -> source.path.startsWith(it) }
        // When excludeIfEmpty is false, a canonical path with no sources still gets a root with an
        // empty sourceDirs list.
        val forCanonicalWithBehavior = if (forCanonical.isEmpty() && excludeIfEmpty) null else forCanonical
        forCanonicalWithBehavior?.let { sources ->
          contentRoots.add(SoongContentRoot(
            path = it,
            sourceRoots = sources,
            isJar = false,
            isGenerated = false
          ))
        }
      }

      // For any source not according to a canonicalRoot, create a new root
      uniqueSourceRoots
        .filterNot { source -> canonicalPaths.any { root -> source.path.startsWith(root) } }
        .let { sources ->
            if (sources.isNotEmpty()) {
                LOG.debug("Found external sources: $sources")
                sources.forEach {
                    // Each source outside every canonical path gets its own root at its own path.
                    contentRoots.add(SoongContentRoot(path = it.path, sourceRoots = listOf(it), isJar = false, isGenerated = false))
                }
            }
      }

      return contentRoots
    }
  }
}
