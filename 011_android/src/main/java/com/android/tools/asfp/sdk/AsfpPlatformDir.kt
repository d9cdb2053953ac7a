package com.android.tools.asfp.sdk

import com.android.tools.idea.progress.StudioLoggerProgressIndicator
import com.android.tools.sdk.AndroidSdkData
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.streams.asSequence

/**
 * Synthesizes a per-ASfP-checkout AOSP platform directory.
 *
 * For each ASfP checkout, a unique sdk root lives under
 * `<systemDir>/asfp/{checkout-id}/sdk/platforms/{platform-dir}/`. Contents:
 * - `android.jar` and `framework.aidl` (symlink or copy)
 * - `data/res/...` framework resources
 * - other `data/` entries from the public prebuilts
 * - `build.prop`, `source.properties`, `package.xml`
 *
 * Symlinks preferred, copy fallback.
 *
 * Hidden state files (`.lock`, `.res-source`) live alongside the synthesized content.
 */
object AsfpPlatformDir {
  private val LOG = Logger.getInstance(AsfpPlatformDir::class.java)

  const val LOCK_FILE_NAME = ".lock"

  private val locks = ConcurrentHashMap<String, ReentrantLock>()

  /** Returns `{sanitized-basename}-{8 hex digits of the SHA-1 of the absolute path}` for use as the per-checkout cache key. */
  @JvmStatic
  fun checkoutId(repoCheckout: Path): String {
    // normalize() is purely lexical, so "a/../b" and "b" share an id, but two different symlinked
    // paths to one checkout get different ids.
    val normalized = repoCheckout.toAbsolutePath().normalize()
    // A path with no file name, such as a filesystem root, falls back to "checkout". Any character
    // outside letters, digits, '.', '_' and '-' becomes '_'.
    val rawName = normalized.fileName?.toString()
      ?.replace(Regex("[^a-zA-Z0-9._-]"), "_")
      ?.ifEmpty { null }
      ?: "checkout"
    val digest = MessageDigest.getInstance("SHA-1")
      .digest(normalized.toString().toByteArray(Charsets.UTF_8))
    // Four digest bytes give eight hex digits, because each byte formats as two digits, with
    // negative bytes as their unsigned value (-1 becomes "ff"). A path ending in "my repo" yields
    // "my_repo-" followed by those eight digits.
    val hex = digest.take(4).joinToString("") { "%02x".format(it) }
    return "$rawName-$hex"
  }

  /**
   * Deletes [path] recursively without following symlinks. `Files.deleteIfExists` on a symlink
   * removes just the link even when it points at a directory, so it is safe to call on links.
   */
  @JvmStatic
  fun deleteWithoutFollowingLinks(path: Path) {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
    // A link to a directory is removed as a link. walkFileTree without FOLLOW_LINKS never descends
    // into linked directories and reports them to visitFile, which removes only the link.
    if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      Files.deleteIfExists(path)
      return
    }
    Files.walkFileTree(
      path,
      EnumSet.noneOf(FileVisitOption::class.java),
      Int.MAX_VALUE,
      object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
          Files.deleteIfExists(file)
          return FileVisitResult.CONTINUE
        }
        // Runs after the directory's entries are visited, so children go before their parent.
        override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
          Files.deleteIfExists(dir)
          return FileVisitResult.CONTINUE
        }
      }
    )
  }

  /**
   * If the clean sentinel exists at `<systemDir>/asfp/.invalidate`, deletes
   * `<systemDir>/asfp/` and logs the reason. Returns without doing anything when the
   * sentinel is absent.
   */
  @JvmStatic
  fun cleanUpIfInvalidated(systemDir: Path) {
    val marker = systemDir.resolve("asfp").resolve(".invalidate")
    // The marker lies inside the deleted tree, so one marker triggers one cleanup.
    if (!Files.exists(marker)) return
    val asfpRoot = systemDir.resolve("asfp")
    LOG.info("ASfP cache invalidation marker detected at $marker; deleting $asfpRoot")
    deleteWithoutFollowingLinks(asfpRoot)
  }

  /**
   * Synthesizes the platform directory for the given [repoCheckout] under [systemDir] (defaults
   * to `PathManager.getSystemDir()`). Returns a [SynthesizedPlatform] with the root paths.
   *
   * Throws on EDT or within a write action.
   */
  @JvmStatic @JvmOverloads
  fun ensurePlatformDir(
    repoCheckout: Path,
    sdkInfo: SoongSdkInfo = SoongVariables.resolveSdkInfo(repoCheckout),
    systemDir: Path = PathManager.getSystemDir(),
  ): SynthesizedPlatform {
    val app = ApplicationManager.getApplication()
    if (app != null) {
      // Without an application, as in plain unit tests, these checks are skipped.
      check(!app.isDispatchThread) { "Platform directory IO must not run on the EDT" }
      check(!app.isWriteAccessAllowed) { "Platform directory IO must not run inside a write action" }
    }

    val sdkRoot = systemDir.resolve("asfp").resolve(checkoutId(repoCheckout)).resolve("sdk")
    val platformsDir = sdkRoot.resolve("platforms")
    // The lock file lives in platformsDir, so the directory must exist before it is opened.
    Files.createDirectories(platformsDir)

    // In-process lock per checkout, plus a file lock for other processes.
    val normCheckout = repoCheckout.toAbsolutePath().normalize()
    // Keyed by the same normalized path that checkoutId hashes, so one checkout always maps to one
    // lock. Entries are never removed.
    val lock = locks.getOrPut(normCheckout.toString()) { ReentrantLock() }
    lock.withLock {
      val targetDirName = sdkInfo.platformDirName
      val platformDir = platformsDir.resolve(targetDirName)
      val lockFile = platformsDir.resolve(LOCK_FILE_NAME)
      // FileChannel.lock throws OverlappingFileLockException if this JVM already holds a lock on
      // the file. The ReentrantLock keeps threads of one process from reaching here together, and
      // the file lock keeps other processes out.
      FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { ch ->
        ch.lock().use {
          // Remove every entry other than the target platform and the lock file, except
          // directories that contain a `build.prop` regular file.
          Files.list(platformsDir).use { stream ->
            stream.asSequence()
              .filter { it.name != targetDirName && it.name != LOCK_FILE_NAME }
              .filter { !Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) || !Files.isRegularFile(it.resolve("build.prop")) }
              .forEach { deleteWithoutFollowingLinks(it) }
          }

          val dataDir = platformDir.resolve("data")
          Files.createDirectories(dataDir)

          val publicPrebuilts = repoCheckout.resolve("prebuilts/sdk/current/public")

          // android.jar: symlink or copy from prebuilts/sdk/current/public
          val androidJarSource = publicPrebuilts.resolve("android.jar")
          val androidJarDest = platformDir.resolve("android.jar")
          // If the source is gone, an existing destination from an earlier run is kept, and a
          // warning is logged only when nothing is there.
          if (Files.exists(androidJarSource)) {
            linkOrCopy(androidJarSource, androidJarDest)
          } else if (!Files.exists(androidJarDest)) {
            LOG.warn("Missing $androidJarSource, skipping android.jar synthesis")
          }

          // framework.aidl
          val frameworkAidlSource = publicPrebuilts.resolve("framework.aidl")
          val frameworkAidlDest = platformDir.resolve("framework.aidl")
          if (Files.exists(frameworkAidlSource)) {
            linkOrCopy(frameworkAidlSource, frameworkAidlDest)
          } else if (!Files.exists(frameworkAidlDest)) {
            LOG.warn("Missing $frameworkAidlSource, skipping framework.aidl synthesis")
          }

          // data entries from prebuilts/sdk/current/public/data/*
          // EXCEPT `res/` -- that's served from the ASfP checkout's frameworks/base/core/res/res.
          val prebuiltsDataDir = publicPrebuilts.resolve("data")
          if (Files.isDirectory(prebuiltsDataDir)) {
            // Other data entries are linked as whole directories or files.
            Files.list(prebuiltsDataDir).use { stream ->
              stream.asSequence()
                .filter { it.name != "res" }
                .forEach { subDir: Path ->
                  linkOrCopy(subDir, dataDir.resolve(subDir.name))
                }
            }
          }

          // data/res/: per-file links into frameworks/base/core/res/res
          val frameworkResSource = repoCheckout.resolve("frameworks/base/core/res/res")
          val resDest = dataDir.resolve("res")
          val markerFile = dataDir.resolve(".res-source")
          if (Files.isDirectory(frameworkResSource)) {
            linkFrameworkResDir(frameworkResSource, resDest, markerFile)
          } else {
            // ASfP checkout has no res; clean up the previous `data/res/` state
            deleteWithoutFollowingLinks(resDest)
            deleteWithoutFollowingLinks(markerFile)
            // create empty dir
            if (!Files.exists(resDest)) {
              Files.createDirectories(resDest)
            }
          }

          // Each write happens only when the content differs.
          writeIfChanged(platformDir.resolve("build.prop"), buildPropContent(sdkInfo))
          writeIfChanged(platformDir.resolve("source.properties"), sourcePropertiesContent(sdkInfo))
          writeIfChanged(platformDir.resolve("package.xml"), packageXmlContent(sdkInfo))

          // Drop the stale `.knownPackages` snapshot and reload the repo manager so the
          // synthesized platform is picked up.
          Files.deleteIfExists(sdkRoot.resolve(".knownPackages"))
          // Runs while both locks are held, so other callers for this checkout wait until the
          // reload finishes.
          val sdkData = AndroidSdkData.getSdkData(sdkRoot, true)
          if (sdkData != null) {
            val progress = StudioLoggerProgressIndicator(AsfpPlatformDir::class.java)
            val repoManager = sdkData.sdkHandler.getRepoManager(progress)
            repoManager.markInvalid()
            repoManager.loadSynchronously(0, progress, null, null)
          }
        }
      }
      // Returned after both locks are released by the enclosing use and withLock blocks.
      return SynthesizedPlatform(sdkRoot, platformDir, sdkInfo)
    }
  }

  private fun linkFrameworkResDir(frameworkResSource: Path, resDest: Path, markerFile: Path) {
    val absSource = frameworkResSource.toAbsolutePath().normalize()
    // An earlier whole-directory link here would let the per-file links below be written into the
    // checkout's own res tree, so it is replaced with a real directory.
    if (Files.isSymbolicLink(resDest)) {
      // delete and create directory
      deleteWithoutFollowingLinks(resDest)
    }
    Files.createDirectories(resDest)

    // Fingerprint of the source directory, used to skip relinking when nothing changed
    val sourceMtime = runCatching { Files.getLastModifiedTime(absSource).toMillis() }.getOrDefault(0L)
    var subdirCount = 0
    var maxSubdirMtime = 0L
    val sourceSubdirs = mutableMapOf<String, Path>()
    runCatching {
      Files.list(absSource).use { stream ->
        stream.forEach { subDir: Path ->
          if (Files.isDirectory(subDir)) {
            val dirName = subDir.name
            // Skip values-mcc* and raw resource directories
            if (!dirName.startsWith("values-mcc") && dirName != "raw" && !dirName.startsWith("raw-")) {
              subdirCount++
              val mtime = runCatching { Files.getLastModifiedTime(subDir).toMillis() }.getOrDefault(0L)
              if (mtime > maxSubdirMtime) maxSubdirMtime = mtime
              sourceSubdirs[dirName] = subDir
            }
          }
        }
      }
    }
    val expectedMarker = "$absSource:$sourceMtime:$subdirCount:$maxSubdirMtime"
    if (Files.exists(markerFile)) {
      val text = runCatching { markerFile.readText() }.getOrNull()
      if (text == expectedMarker) {
        // A matching marker alone is not enough, because an empty destination still forces a
        // relink.
        val hasEntries = Files.list(resDest).use { it.findFirst().isPresent }
        if (hasEntries) return
      }
    }

    // clean up strays
    if (Files.isDirectory(resDest, LinkOption.NOFOLLOW_LINKS)) {
      Files.list(resDest).use { stream ->
        stream.forEach { destChild: Path ->
          if (!(sourceSubdirs.containsKey(destChild.name) && !Files.isSymbolicLink(destChild))) {
            deleteWithoutFollowingLinks(destChild)
          }
        }
      }
    }

    for ((dirName, subDir) in sourceSubdirs) {
      val destSubDir = resDest.resolve(dirName)
      if (Files.isSymbolicLink(destSubDir)) deleteWithoutFollowingLinks(destSubDir)
      Files.createDirectories(destSubDir)

      Files.list(destSubDir).use { stream ->
        stream.forEach { destFile: Path ->
          val counterpart = subDir.resolve(destFile.name)
          val isBrokenLink = Files.isSymbolicLink(destFile) && !Files.exists(destFile)
          // Removes entries whose source counterpart is gone or is a directory, since nested
          // directories are never mirrored.
          val noSourceCounterpart = if (Files.exists(counterpart)) Files.isDirectory(counterpart) else true
          if (isBrokenLink || noSourceCounterpart) {
            deleteWithoutFollowingLinks(destFile)
          }
        }
      }

      Files.list(subDir).use { stream ->
        stream.forEach { file: Path ->
          if (!Files.isDirectory(file)) {
            linkOrCopy(file, destSubDir.resolve(file.name))
          }
        }
      }
    }
    // Written last, so an interrupted run leaves a mismatching marker and the next call relinks.
    writeIfChanged(markerFile, expectedMarker)
  }

  /**
   * Lays down [source] at [dest], preferring a symlink to [source] and falling back to
   * a recursive copy if symlink creation fails.
   * No-op if [dest] already points at the same source.
   */
  private fun linkOrCopy(source: Path, dest: Path) {
    val absSource = source.toAbsolutePath().normalize()
    if (Files.isSymbolicLink(dest)) {
      val existingTarget = runCatching { Files.readSymbolicLink(dest) }.getOrNull()
      // Links from this code always target absSource. Files.exists follows the link, so a dangling
      // link is recreated.
      if (existingTarget == absSource && Files.exists(dest)) return
    }
    // NOFOLLOW_LINKS also catches dangling links, which createSymbolicLink would otherwise fail
    // on.
    if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
      deleteWithoutFollowingLinks(dest)
    }
    dest.parent?.let { Files.createDirectories(it) }
    try {
      Files.createSymbolicLink(dest, absSource)
    } catch (e: Exception) {
      LOG.info("Symlink creation failed for $dest -> $absSource, falling back to copy", e)
      // A copied destination is not a link, so every later call deletes it and copies it again.
      FileUtil.copyFileOrDir(absSource.toFile(), dest.toFile())
    }
  }

  /**
   * Writes [content] to [file] only if the existing content differs (or the file is missing).
   * NOTE: Removes a stray symlink at [file] before writing.
   */
  private fun writeIfChanged(file: Path, content: String) {
    // writeText would follow a link and overwrite its target, possibly inside the checkout.
    if (Files.isSymbolicLink(file)) deleteWithoutFollowingLinks(file)
    val current = if (Files.exists(file)) runCatching { file.readText() }.getOrNull() else null
    // An unreadable file reads as null and is rewritten. Equal content is left untouched, keeping
    // its mtime stable.
    if (current != content) file.writeText(content)
  }

  private fun buildPropContent(sdkInfo: SoongSdkInfo): String {
    // With no versionFull, apiLevel 35 gives release "35". The trailing "\n" ends the last
    // property line.
    val release = sdkInfo.versionFull ?: sdkInfo.apiLevel.toString()
    return """
      ro.build.version.sdk=${sdkInfo.apiLevel}
      ro.build.version.codename=REL
      ro.build.version.release=$release
    """.trimIndent() + "\n"
  }

  @Suppress("SpellCheckingInspection")
  private fun sourcePropertiesContent(sdkInfo: SoongSdkInfo): String {
    val release = sdkInfo.versionFull ?: sdkInfo.apiLevel.toString()
    return """
      Pkg.Desc=Android SDK Platform ${sdkInfo.apiLevel}
      Pkg.UserSrc=false
      Platform.Version=$release
      Platform.CodeName=
      Pkg.Revision=1
      AndroidVersion.ApiLevel=${sdkInfo.apiLevel}
      Layoutlib.Api=$LAYOUTLIB_API
      Layoutlib.Revision=1
    """.trimIndent() + "\n"
  }

  @Suppress("SpellCheckingInspection")
  private fun packageXmlContent(sdkInfo: SoongSdkInfo): String {
    return """
      <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
      <ns2:repository
          xmlns:ns2="http://schemas.android.com/repository/android/common/02"
          xmlns:ns8="http://schemas.android.com/sdk/android/repo/repository2/03"
          xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
          <localPackage path="platforms;${sdkInfo.platformDirName}" obsolete="false">
              <type-details xsi:type="ns8:platformDetailsType">
                  <api-level>${sdkInfo.apiLevel}</api-level>
                  <base-extension>true</base-extension>
                  <layoutlib api="$LAYOUTLIB_API"/>
              </type-details>
              <revision>
                  <major>1</major>
              </revision>
              <display-name>Android SDK Platform ${sdkInfo.apiLevel}</display-name>
          </localPackage>
      </ns2:repository>
    """.trimIndent() + "\n"
  }

  /**
   * Shared by source.properties and package.xml so both declare the same value.
   */
  private const val LAYOUTLIB_API = 15
}
