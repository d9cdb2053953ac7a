/*
 * Turns an AAR path into an ExtractedAar that points at its unpacked contents in a store keyed by
 * the archive's SHA-256. extract reuses an in-memory memo only while the hash, the entry's .done
 * marker and any published symlink all still match. Otherwise it passes extractZip to
 * store.getOrPut, which supplies the temporary directory to fill.
 */
package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.graph.ManifestPackageReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/** Extracts the manifest, R.txt, classes.jar, resources and assets of AARs into a content-addressed store. */
class AarResExtractor(val store: ContentAddressedStore, val baseCacheDir: Path? = null) {
  constructor(cacheRoot: Path) : this(ContentAddressedStore.forKind(cacheRoot, "aars"), cacheRoot)

  data class ExtractedAar(
    val dir: Path,
    val resDir: Path?,
    val classesJar: Path?,
    val manifest: Path,
    val packageName: String?,
    val assetDir: Path? = null,
    val casEntry: Path = dir,
  )

  /**
   * Keyed by normalized AAR path, each value keeps the hash seen at extraction time, so a file
   * that changed on disk misses the memo.
   */
  private val extractedCache = ConcurrentHashMap<Path, Pair<String, ExtractedAar>>()

  val cacheRoot: Path
    get() = store.symlinksDir ?: store.casRoot

  fun extract(aar: Path, cancellationCheck: () -> Unit = {}): ExtractedAar {
    cancellationCheck()
    val normalized = aar.toAbsolutePath().normalize()
    val sha = store.getOrComputeSha256(normalized)
    extractedCache[normalized]?.let { (cachedSha, entry) ->
      val entryPath = store.casRoot.resolve(sha)
      val symlinkPath = store.publishedSymlink(normalized)
      if (cachedSha == sha && Files.isRegularFile(entryPath.resolve(".done"))) {
        // A symlink that is missing, unreadable or pointing elsewhere falls through to
        // store.getOrPut instead of returning the stale entry.
        if (symlinkPath == null || (Files.isSymbolicLink(symlinkPath) && runCatching { Files.readSymbolicLink(symlinkPath) }.getOrNull() == entryPath.toAbsolutePath().normalize())) {
          return entry
        }
      }
    }
    val casResult = store.getOrPut(normalized) { src, tmpDir ->
      extractZip(src, tmpDir, cancellationCheck)
    }
    // Paths below are built from the symlink when the store published one, so callers see the link
    // path rather than the hashed directory.
    val dir = casResult.symlink ?: casResult.casEntry
    val manifest = dir.resolve("AndroidManifest.xml")
    // res, classes.jar and assets stay null when absent, but manifest is always set even if that
    // file does not exist.
    val res = dir.resolve("res").takeIf { Files.isDirectory(it) }
    val classesJar = dir.resolve("classes.jar").takeIf { Files.isRegularFile(it) }
    val assetDir = dir.resolve("assets").takeIf { Files.isDirectory(it) }
    // The package name is read from the CAS entry itself, not through the symlink.
    val packageName = ManifestPackageReader.read(casResult.casEntry.resolve("AndroidManifest.xml"))
    val extracted = ExtractedAar(dir, res, classesJar, manifest, packageName, assetDir, casEntry = casResult.casEntry)
    extractedCache[normalized] = sha to extracted
    return extracted
  }

  private fun extractZip(aar: Path, targetDir: Path, cancellationCheck: () -> Unit) {
    val normalizedTarget = targetDir.toAbsolutePath().normalize()
    ZipFile(aar.toFile()).use { zip ->
      val entries = zip.entries()
      while (entries.hasMoreElements()) {
        cancellationCheck()
        val entry = entries.nextElement()
        // Anything else, such as proguard.txt or jni libraries, is skipped, so the entry holds
        // only these five kinds of content.
        if (entry.name != "AndroidManifest.xml" &&
          entry.name != "R.txt" &&
          entry.name != "classes.jar" &&
          !entry.name.startsWith("res/") &&
          !entry.name.startsWith("assets/")
        ) {
          continue
        }
        // For example, an entry named res/../../x normalizes to a path above the target and fails
        // the check below.
        val entryTarget = normalizedTarget.resolve(entry.name).normalize()
        // Skip entries that would escape the target directory.
        if (!entryTarget.startsWith(normalizedTarget)) continue
        if (entry.isDirectory) {
          Files.createDirectories(entryTarget)
        } else {
          // Parent directories are created here because an archive may list files without their
          // directory entries.
          entryTarget.parent?.let(Files::createDirectories)
          zip.getInputStream(entry).use { input ->
            Files.copy(input, entryTarget, StandardCopyOption.REPLACE_EXISTING)
          }
        }
      }
    }
  }

  companion object {
    private val extractionLocks = ConcurrentHashMap<Path, Any>()
    internal fun activeLockCountForTests(): Int = extractionLocks.size
  }
}
