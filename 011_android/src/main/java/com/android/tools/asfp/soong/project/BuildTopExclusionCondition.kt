package com.android.tools.asfp.soong.project

import com.android.tools.asfp.soong.SOONG_BUILD_FILE_EXTENSIONS
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetExclusionCondition
import com.intellij.workspaceModel.ide.toPath
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.name

/**
 * Excludes workspace content under the build top that has no value as sources.
 *
 * Partitions the build top:
 *
 *  - **Build internals** ([ALWAYS_EXCLUDED], plus an out dir relocated inside the build top):
 *    excluded.
 *  - **Content roots**: kept with everything beneath them.
 *  - **Soong module directories**: kept together with their direct children.
 *  - **Ancestors** of the above (and the build top itself): kept as directories; among their
 *    direct files only the kept files, Soong build files and the project marker file stay.
 *  - Everything else under the build top is excluded. Paths outside the build top are never
 *    excluded.
 */
class BuildTopExclusionCondition(
  buildTop: Path,
  contentRoots: Collection<String>,
  soongModuleDirs: Collection<String>,
  outDir: Path = buildTop.resolve("out"),
  keptFiles: Collection<String> = emptyList(),
) : WorkspaceFileSetExclusionCondition {

  private val top = buildTop.normalize()
  private val normOut = outDir.normalize()

  private val roots = contentRoots.mapTo(HashSet()) { top.resolve(it).normalize() }
  private val modules = soongModuleDirs.mapTo(HashSet()) { top.resolve(it).normalize() }
  private val files = keptFiles.mapTo(HashSet()) { top.resolve(it).normalize() }

  private val alwaysExcluded =
    buildList {
      ALWAYS_EXCLUDED.forEach { add(top.resolve(it).normalize()) }
      // An out dir relocated inside the build top is build output, not source.
      if (normOut != top && normOut.startsWith(top) && normOut != top.resolve("out").normalize()) {
        add(normOut)
      }
    }

  private val ancestors: Set<Path> =
    buildSet {
      add(top)
      for (path in roots + modules + files) {
        for (parent in parents(path)) {
          // Each chain is added from the bottom up to just below the top, so a parent that is
          // already present has its own parents in the set too. Stopping here skips walking shared
          // prefixes again.
          if (!add(parent)) break // the rest of the chain is in already
        }
      }
    }

  /** Directories kept visible: the ancestors and the Soong module directories. */
  val visibleDirs: Set<String>
    get() = (ancestors + modules).mapTo(HashSet()) { it.invariantSeparatorsPathString }

  /** The content roots that are not nested under another content root. */
  val keptTrees: Set<String>
    get() =
      roots
        .filter { root -> parents(root).none { it in roots } }
        .mapTo(HashSet()) { it.invariantSeparatorsPathString }

  /**
   * Yields the proper ancestors strictly between path and the top. For top /t and path /t/a/b/c it
   * yields /t/a/b, then /t/a.
   */
  private fun parents(path: Path): Sequence<Path> =
    generateSequence(path.parent) { it.parent }
      .takeWhile { it != top && it.startsWith(top) }

  override fun shouldExclude(file: VirtualFile): Boolean {
    val path = file.toNioPathOrNull() ?: return false
    return excludes(path, file.isDirectory)
  }

  /**
   * Whether [path] is excluded. The build top itself and paths outside it are never excluded.
   */
  fun excludes(path: Path, isDirectory: Boolean): Boolean {
    // The build top and anything outside it return before the always-excluded check, so they are
    // never excluded, whatever the out dir is.
    if (path == top || !path.startsWith(top)) return false
    if (alwaysExcluded.any { path.startsWith(it) }) return true
    // Inside a kept content root (or the root itself): kept.
    if (generateSequence(path) { it.parent }.takeWhile { it != top }.any { it in roots }) return false
    // A directory inside a module directory is excluded unless it is itself a module or an
    // ancestor.
    if (isDirectory) return path !in ancestors && path !in modules
    // Files are judged by their parent directory.
    val parent = path.parent
    if (parent in modules) return false
    // Every file directly in a module directory stays. Beside ancestors, only kept files stay, and
    // deeper files are excluded.
    return parent !in ancestors || !isKeptFile(path)
  }

  /**
   * Whether [path] is a recorded kept file, a Soong build file or the project marker file.
   */
  internal fun isKeptFile(path: Path): Boolean {
    val norm = path.normalize()
    return norm in files ||
      norm.extension in SOONG_BUILD_FILE_EXTENSIONS ||
      norm.name == ".asfp-project"
  }

  /**
   * ancestors and alwaysExcluded derive from these fields, so comparing the fields is enough.
   */
  override fun equals(other: Any?): Boolean =
    other is BuildTopExclusionCondition &&
      top == other.top &&
      normOut == other.normOut &&
      roots == other.roots &&
      modules == other.modules &&
      files == other.files

  /**
   * Uses the same fields as equals, so equal conditions hash alike.
   */
  override fun hashCode(): Int {
    var result = top.hashCode()
    result = 31 * result + normOut.hashCode()
    result = 31 * result + roots.hashCode()
    result = 31 * result + modules.hashCode()
    result = 31 * result + files.hashCode()
    return result
  }

  companion object {
    /** Directories nothing under the build top is to be analyzed from. */
    private val ALWAYS_EXCLUDED = listOf("out", ".repo")

    /**
     * Whether [path] falls under the Soong intermediates of the out dir, or under the source
     * part of the build top (the build top minus the out dir and [ALWAYS_EXCLUDED]). Paths
     * outside the build top, and the build top itself, are not.
     */
    fun isUnderBuildTopSourceTree(buildTop: Path, path: Path, outDir: Path = buildTop.resolve("out")): Boolean {
      val top = buildTop.normalize()
      val normPath = path.normalize()
      val normOut = outDir.normalize()
      val activeIntermediates = normOut.resolve("soong/.intermediates")
      // Intermediates of the active out dir count even when that dir lies outside the build top.
      // The intermediates directory itself does not.
      if (normPath != activeIntermediates && normPath.startsWith(activeIntermediates)) return true
      val defaultIntermediates = top.resolve("out/soong/.intermediates").normalize()
      // The default intermediates count only while the out dir is not relocated.
      if (normOut == top.resolve("out").normalize() &&
          normPath != defaultIntermediates &&
          normPath.startsWith(defaultIntermediates)
      ) return true
      if (normPath == top || !normPath.startsWith(top)) return false
      // An out dir equal to the top is skipped here, so it does not exclude the whole tree.
      if (normOut != top && normOut.startsWith(top) && normPath.startsWith(normOut)) return false
      return ALWAYS_EXCLUDED.none { normPath.startsWith(top.resolve(it).normalize()) }
    }

    fun of(entity: AndroidWorkspaceRootEntity): BuildTopExclusionCondition =
      BuildTopExclusionCondition(
        entity.buildTop.toPath(),
        entity.contentRoots,
        entity.soongModuleDirs,
        entity.outDir.toPath(),
        entity.keptFiles,
      )
  }

}
