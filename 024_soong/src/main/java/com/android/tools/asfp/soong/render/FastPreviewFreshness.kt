package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import com.android.tools.asfp.soong.writeAtomically

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * On-disk freshness memory for the fast preview, so the `compile`
 * re-render can be skipped whenever a module's inputs are provably
 * unchanged since the last recorded build of that module.
 *
 * Content hashes are mtime-cached per file so repeated checks are
 * near-free.
 *
 * Disk layout is two kinds of TAB-separated records:
 *   F, path, size, mtimeMillis, sourceSha      (per-source digest cache)
 *   B, module, implJarIdentity, regenDigest    (last-good baseline)
 *
 * [save] persists only when something changed.
 */
class FastPreviewFreshness(private val file: Path) {

  private val files = HashMap<String, FileDigest>()
  private val baselines = HashMap<String, Baseline>()
  private var dirty = false

  init {
    // A line whose size or mtime is not a number throws and stops reading. Records loaded before
    // that line are kept.
    runCatching {
      if (!Files.isRegularFile(file)) return@runCatching
      Files.readAllLines(file, StandardCharsets.UTF_8).forEach { line ->
        val parts = line.split('\t')
        when {
          // Lines with any other tag or field count are ignored.
          parts.size == 5 && parts[0] == "F" ->
            files[parts[1]] = FileDigest(parts[2].toLong(), parts[3].toLong(), parts[4])
          parts.size == 4 && parts[0] == "B" ->
            baselines[parts[1]] = Baseline(parts[2], parts[3])
        }
      }
    }
  }

  /**
   * Aggregate SHA over [paths] and their contents. Order-independent:
   * paths are sorted before hashing. Missing files contribute only
   * their path.
   *
   * [contentOverrides] (path → desired bytes) supplies the bytes that WILL
   * be in a file without writing it yet, so this digest can predict the
   * next digest before anything is written.
   */
  fun digestOf(
    paths: Collection<Path>,
    contentOverrides: Map<Path, ByteArray> = emptyMap(),
  ): String {
    val md = MessageDigest.getInstance("SHA-256")
    val sorted = paths.map { it.toString() }.sorted()
    for (p in sorted) {
      md.update(p.toByteArray(StandardCharsets.UTF_8))
      // The zero bytes separate each path from its hash, so different path/content pairs cannot
      // run together into the same byte stream. A missing file adds its path followed by two
      // zeros.
      md.update(0)
      fileSha(Path.of(p), contentOverrides)?.let { md.update(it.toByteArray(StandardCharsets.UTF_8)) }
      md.update(0)
    }
    return hex(md.digest())
  }

  // Look the file up under both its literal and its normalized
  // absolute form so a relative path still matches an absolute
  // override key.
  private fun overrideBytesFor(path: Path, contentOverrides: Map<Path, ByteArray>): ByteArray? {
    if (contentOverrides.isEmpty()) return null
    return contentOverrides[path] ?: contentOverrides[path.toAbsolutePath().normalize()]
  }

  private fun fileSha(path: Path, contentOverrides: Map<Path, ByteArray> = emptyMap()): String? {
    // Override bytes are hashed directly and never stored in the cache, because no file on disk
    // matches them yet.
    overrideBytesFor(path, contentOverrides)?.let { return ResourceDirRJarSynthesizer.sha256Hex(it) }
    if (!Files.isRegularFile(path)) return null
    val size = runCatching { Files.size(path) }.getOrNull() ?: return null
    val mtime = path.lastModifiedMillisOrNull() ?: return null
    val key = path.toString()
    // A cached hash is reused only when both size and mtime still match. A change to either one
    // forces a rehash.
    files[key]?.let {
      if (it.size == size && it.mtime == mtime) return it.sha
    }
    val sha = ResourceDirRJarSynthesizer.sha256Hex(path) ?: return null
    files[key] = FileDigest(size, mtime, sha)
    dirty = true
    return sha
  }

  /**
   * Does [module]'s impl need re-rendering? With a baseline for this exact
   * impl-jar set, it is stale iff the source digest changed.
   *
   * Without such a baseline, it is stale if any source has a content
   * override or is newer than the newest impl jar; otherwise the current
   * jar identity and digest are adopted as the baseline.
   */
  fun isStale(
    module: String,
    sources: List<Path>,
    classJars: List<Path>,
    contentOverrides: Map<Path, ByteArray> = emptyMap(),
  ): Boolean {
    if (classJars.isEmpty()) return true // never built / no impl → rebuild
    val identity = jarIdentity(classJars)
    val digest = digestOf(sources, contentOverrides)
    val b = baselines[module]
    // A baseline applies only to the exact jar set it was recorded against. Any rebuilt jar
    // changes the identity and sends the check to the mtime fallback.
    if (b != null && b.jarIdentity == identity) {
      // Stale iff the sources no longer match the last-good build.
      return b.digest != digest
    }
    // No trusted baseline for this impl set: fall back to the mtime check.
    val newestJar = classJars.maxOf { it.lastModifiedMillisOrNull() ?: 0L }
    val anySourceNewer = sources.any {
      // An overridden source counts as newer because its pending bytes are not on disk yet. A
      // source with unreadable mtime counts as 0, so it is never newer.
      overrideBytesFor(it, contentOverrides) != null || (it.lastModifiedMillisOrNull() ?: 0L) > newestJar
    }
    if (anySourceNewer) return true
    val seeded = Baseline(identity, digest)
    // The baseline is replaced only when it differs, so an unchanged check does not force a
    // rewrite on save.
    if (baselines[module] != seeded) {
      baselines[module] = seeded
      dirty = true
    }
    return false
  }

  /**
   * Record a confirmed-good rebuild: the build left this exact impl-jar
   * set, and [sources] now hash to the [contentOverrides]-applied digest.
   */
  fun record(
    module: String,
    sources: List<Path>,
    classJars: List<Path>,
    contentOverrides: Map<Path, ByteArray> = emptyMap(),
  ) {
    if (classJars.isEmpty()) return
    val b = Baseline(jarIdentity(classJars), digestOf(sources, contentOverrides))
    if (baselines[module] != b) {
      baselines[module] = b
      dirty = true
    }
  }

  fun save() {
    if (!dirty) return
    runCatching {
      file.writeAtomically { temp ->
        Files.newBufferedWriter(temp, StandardCharsets.UTF_8).use { w ->
          for ((m, b) in baselines.toSortedMap()) {
            w.write("B\t$m\t${b.jarIdentity}\t${b.digest}\n")
          }
          for ((p, d) in files.toSortedMap()) {
            w.write("F\t$p\t${d.size}\t${d.mtime}\t${d.sha}\n")
          }
        }
      }
      // This is cleared only after the write succeeds, so a failed save is retried on the next
      // call.
      dirty = false
    }
  }

  companion object {
    /** Fingerprint of the impl jar set (paths + size + mtime). Changes
     *  when a jar is (re)produced. Unreadable size or mtime counts as -1. */
    fun jarIdentity(jars: List<Path>): String {
      val parts = jars.map { j ->
        val size = runCatching { Files.size(j) }.getOrDefault(-1L)
        val mtime = j.lastModifiedMillisOrNull() ?: -1L
        "$j:$size:$mtime"
      }.sorted().joinToString("|")
      return hex(MessageDigest.getInstance("SHA-256").digest(parts.toByteArray(StandardCharsets.UTF_8)))
    }

    /**
     * Impl class jars for [buildTop] as resolved by [ImplJarLocator.locate],
     * KSP companions excluded. Empty when there are no candidates.
     */
    fun classJars(buildTop: Path, candidates: JarCandidates?): List<Path> =
      candidates?.let { ImplJarLocator.locate(buildTop, it) }.orEmpty()
        .filterNot { ImplJarLocator.isKspCompanion(it) }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest is 64 characters.
     */
    private fun hex(bytes: ByteArray): String =
      bytes.joinToString("") { "%02x".format(it) }
  }

  private data class FileDigest(val size: Long, val mtime: Long, val sha: String)
  private data class Baseline(val jarIdentity: String, val digest: String)
}
