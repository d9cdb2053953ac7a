package com.android.tools.asfp.cxx

import com.android.tools.asfp.ninja.CompileIndexReader
import com.android.tools.asfp.ninja.CompileRow
import com.android.tools.asfp.ninja.SoongToolchainInfo
import java.nio.file.Files
import java.nio.file.Path

/**
 * A snapshot of the ninja index.
 *
 * @property product the Android product name
 * @property reader the open [CompileIndexReader]
 * @property toolchain the Soong toolchain information
 * @property dominantCompilerDir the dominant compiler directory, or null
 */
data class NinjaIndexSnapshot(
  val androidBuildTop: Path,
  val product: String,
  val indexPath: Path,
  val reader: CompileIndexReader,
  val toolchain: SoongToolchainInfo,
  val dominantCompilerDir: Path? = null,
) {
  // ---------------------------------------------------------------------------
  // Path helpers
  // ---------------------------------------------------------------------------

  /**
   * Converts an absolute or AOSP-relative path to a project-root-relative path.
   *
   * Delegates to [AsfpNinjaIndex.toRelativeSourcePath] using this snapshot's [androidBuildTop].
   */
  fun toRelativeSourcePath(pathOrRelPath: String): String =
    AsfpNinjaIndex.toRelativeSourcePath(androidBuildTop, pathOrRelPath)

  // ---------------------------------------------------------------------------
  // Core lookup and selection operations
  // ---------------------------------------------------------------------------

  /**
   * Returns all CompileRows for [pathOrRelPath] (all variants). Does not apply variant policy.
   */
  fun lookup(pathOrRelPath: String): List<CompileRow> {
    val rel = toRelativeSourcePath(pathOrRelPath)
    // An empty relative path gives no rows instead of being looked up in the reader.
    if (rel.isEmpty()) return emptyList()
    return reader.lookup(rel)
  }

  /**
   * Returns the primary CompileRow for [pathOrRelPath] after applying [VariantPolicy] ranking, or
   * null if the file is not in the index.
   */
  fun selectPrimaryRow(pathOrRelPath: String): CompileRow? {
    val rel = toRelativeSourcePath(pathOrRelPath)
    if (rel.isEmpty()) return null
    val rows = reader.lookup(rel)
    return VariantPolicy.selectPrimary(rows, toolchain, rel)
  }

  /**
   * Returns all CompileRows for [pathOrRelPath] ranked by [VariantPolicy], best first, or an empty
   * list if the file is not in the index.
   */
  fun rankRows(pathOrRelPath: String): List<CompileRow> {
    val rel = toRelativeSourcePath(pathOrRelPath)
    if (rel.isEmpty()) return emptyList()
    val rows = reader.lookup(rel)
    return VariantPolicy.rankVariants(rows, toolchain, rel)
  }

  /**
   * Expands [pathOrRelPath] using the configured maximum number of subtree TUs.
   */
  fun expandSubtreeOrDirectory(pathOrRelPath: String): List<String> =
    expandSubtreeOrDirectory(pathOrRelPath, AsfpNinjaIndex.configuredMaxSubtreeTus())

  /**
   * Expands [pathOrRelPath] to a set of relative source paths suitable for indexing.
   *
   * - Paths under `out/`, containing `.intermediates/` entries or still absolute are returned as-is
   *   (single item); so is every path when [maxSubtreeTus] is not positive.
   * - If the nearest directory with an `Android.bp` holds between 1 and [maxSubtreeTus] sources,
   *   those sources are returned.
   * - Otherwise, if the file's directory holds between 1 and [maxSubtreeTus] sources, those are
   *   returned.
   * - Otherwise a single-item list is returned.
   */
  fun expandSubtreeOrDirectory(
    pathOrRelPath: String,
    maxSubtreeTus: Int,
  ): List<String> {
    val rel = toRelativeSourcePath(pathOrRelPath)
    if (rel.isEmpty()) return emptyList()

    // Generated or unresolved files: return a single item.
    if (rel == "out" ||
      rel.startsWith("out/") ||
      rel.contains("/.intermediates/") ||
      rel.startsWith(".intermediates/") ||
      AsfpNinjaIndex.isAbsolutePath(rel)) {
      // Paths under out/ or .intermediates/ and paths that are still absolute are returned without
      // expansion.
      return listOf(rel)
    }

    // Expansion disabled: return a single item.
    if (maxSubtreeTus <= 0) return listOf(rel)

    val dir = AsfpNinjaIndex.parentDirectoryOf(rel)
    val bpDir = findNearestAndroidBpDirectory(dir)
    if (bpDir != null) {
      // The size is checked before listing, so a subtree larger than maxSubtreeTus is never
      // listed.
      val subtreeCount = reader.countSourcesWithPrefix(bpDir)
      if (subtreeCount > 0 && subtreeCount <= maxSubtreeTus) {
        val subtree = reader.sourcesWithPrefix(bpDir)
        // If the listing comes back empty despite a positive count, fall through to the directory
        // check.
        if (subtree.isNotEmpty()) return subtree
      }
    }

    val inDir = reader.sourcesInDirectory(dir)
    // The range starts at 1, so an empty directory falls through to the single-item result.
    if (inDir.size in 1..maxSubtreeTus) return inDir

    return listOf(rel)
  }

  /**
   * Returns up to [maxSources] indexed source files that are nearest to [headerRelPath]: first the
   * sources in the header's own directory, then sources under each ancestor directory, stopping
   * after a directory that contains `.git`. Returns an empty list if nothing is found.
   */
  fun findNearestSourcesForHeader(headerRelPath: String, maxSources: Int): List<String> {
    // A non-positive limit returns before any path conversion or index query.
    if (maxSources <= 0) return emptyList()
    val rel = toRelativeSourcePath(headerRelPath)
    if (rel.isEmpty()) return emptyList()

    val dir = AsfpNinjaIndex.parentDirectoryOf(rel)

    // Always look at the immediate header parent directory first.
    val immediateMatches = reader.sourcesInDirectory(dir, maxSources)
    // The first prefix query below covers this directory again plus its subdirectories, so direct
    // siblings are returned first.
    if (immediateMatches.isNotEmpty()) return immediateMatches

    // Walk up the directory ancestry until we reach the git root or find nearby sources.
    var currentDir = dir
    // The empty directory (the build top) is never queried here; the walk ends before reaching it.
    while (currentDir.isNotEmpty()) {
      // Check for sources with this directory as prefix.
      val prefixedMatches = reader.sourcesWithPrefix(currentDir, maxSources)
      if (prefixedMatches.isNotEmpty()) return prefixedMatches

      // Stop if this level contains a .git entry (repo root).
      val dirPath =
        if (AsfpNinjaIndex.isAbsolutePath(currentDir)) Path.of(currentDir)
        else androidBuildTop.resolve(currentDir)
      // The .git check comes after the prefix query, so the directory holding .git is still
      // searched before the walk stops.
      if (Files.exists(dirPath.resolve(GIT_DIR_NAME))) break

      // Move to parent.
      currentDir = AsfpNinjaIndex.parentDirectoryOf(currentDir)
    }

    return emptyList()
  }

  /**
   * Selects the best CompileRow to use as a donor for compiling a header file at [headerRelPath].
   *
   * [nearestSources] contains indexed source candidates in proximity order. [isCppHeader] hints
   * whether the header is a C++ header; `.h` headers are treated as C++ headers too.
   *
   * Selection criteria, in order:
   * 1. Prefer non-assembly sources over assembly (`.s`) sources.
   * 2. Prefer non-test, non-mock modules.
   * 3. Return the first candidate whose file stem matches the header's file stem (e.g., "foo.cc"
   *    for "foo.h").
   * 4. For C++ headers, prefer rows whose compiler ends with `++`.
   * 5. Among the remaining candidates, prefer the most frequently occurring (compiler, flag-group)
   *    pair.
   *
   * Returns the donor CompileRow or null if no candidate is in the index.
   */
  fun selectHeaderDonorRow(
    headerRelPath: String,
    nearestSources: List<String>,
    isCppHeader: Boolean,
  ): CompileRow? {
    // Try to look up a compile row for each candidate source.
    val candidates =
      nearestSources.mapNotNull { rel ->
        val row = selectPrimaryRow(rel) ?: return@mapNotNull null
        rel to row
      }
    // Sources with no indexed row were dropped above; null only when none of them had one.
    if (candidates.isEmpty()) return null

    // Prefer non-assembly sources.
    val nonAsm = candidates.filter { !it.first.endsWith(".s", ignoreCase = true) }
    // If every candidate is assembly, all of them stay in the pool rather than leaving it empty.
    val nonAsmPool = nonAsm.ifEmpty { candidates }

    // Prefer non-test/non-mock modules.
    val nonTestPool = nonAsmPool.filter { !isTestOrMockRow(it.second) }.ifEmpty { nonAsmPool }

    // Prefer candidates whose stem matches the header stem.
    val headerStem = AsfpNinjaIndex.fileStemOf(headerRelPath)
    if (headerStem.isNotEmpty()) {
      // A stem match returns here, before the C++ filter, so "foo.c" still beats a C++ source for
      // "foo.h".
      nonTestPool.firstOrNull { AsfpNinjaIndex.fileStemOf(it.first) == headerStem }?.let {
        return it.second
      }
    }

    // For C++ headers, prefer C++ sources.
    val isCppHdr = isCppHeader || headerRelPath.endsWith(".h", ignoreCase = true)
    // Headers ending in ".h" count as C++ headers even when isCppHeader is false.
    val languagePool =
      if (isCppHdr) {
        // A compiler such as "clang++" matches; if no row does, nonTestPool is kept unchanged.
        val cppOnly = nonTestPool.filter { it.second.compiler.endsWith("++") }
        cppOnly.ifEmpty { nonTestPool }
      } else {
        nonTestPool
      }

    // Pick the most frequently occurring (compiler, flagGroupId) pair.
    val freq = LinkedHashMap<Pair<String, Any?>, Int>()
    // Duplicate paths in nearestSources are not merged, so each copy adds to the count.
    languagePool.forEach { (_, row) ->
      val key = row.compiler to row.flagGroupId
      freq[key] = (freq[key] ?: 0) + 1
    }
    // maxByOrNull keeps the first of equal maxima, so on a frequency tie the candidate nearest in
    // nearestSources wins. Example: keys A, B, A, B give counts 2 and 2, and the first A row is
    // returned.
    val best = languagePool.maxByOrNull { (_, row) -> freq[row.compiler to row.flagGroupId] ?: 0 }
    return best?.second
  }

  /** Returns true if [row] belongs to a test, benchmark, fuzzer, or mock module. */
  private fun isTestOrMockRow(row: CompileRow): Boolean =
    VariantPolicy.isTestFuzzerOrBenchmark(row) ||
      row.module.endsWith("_mocks", ignoreCase = true) ||
      row.module.endsWith("_mock", ignoreCase = true)

  /**
   * Finds the most common compile row near [pathOrRelPath]. Walks up the ancestry starting from
   * the parent directory of [pathOrRelPath] until a result is found or the root is reached.
   */
  fun findMostCommonCompileRowNear(pathOrRelPath: String): CompileRow? {
    val rel = toRelativeSourcePath(pathOrRelPath)
    var currentDir: String? = AsfpNinjaIndex.parentDirectoryOf(rel)
    // Unlike the header walk, the empty directory is queried once as the last step before
    // breaking.
    while (currentDir != null) {
      val best = reader.mostCommonCompileRow(currentDir)
      if (best != null) return best
      if (currentDir.isEmpty()) break
      currentDir = AsfpNinjaIndex.parentDirectoryOf(currentDir)
    }
    return null
  }

  // ---------------------------------------------------------------------------
  // Internal helpers
  // ---------------------------------------------------------------------------

  private fun findNearestAndroidBpDirectory(startDir: String): String? {
    var currentDir: String? = startDir
    while (currentDir != null) {
      val dirPath =
        when {
          // An empty directory means the build top itself; it is checked once, then the loop
          // breaks.
          currentDir.isEmpty() -> androidBuildTop
          AsfpNinjaIndex.isAbsolutePath(currentDir) -> Path.of(currentDir)
          else -> androidBuildTop.resolve(currentDir)
        }
      if (Files.isRegularFile(dirPath.resolve(ANDROID_BP_FILE_NAME))) return currentDir
      if (currentDir.isEmpty()) break
      currentDir = AsfpNinjaIndex.parentDirectoryOf(currentDir)
    }
    return null
  }

  companion object {
    private const val ANDROID_BP_FILE_NAME = "Android.bp"
    private const val GIT_DIR_NAME = ".git"
  }
}
