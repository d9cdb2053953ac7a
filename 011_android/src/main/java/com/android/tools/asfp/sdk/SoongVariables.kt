/*
 * Determines the platform API level of an Android source checkout by reading the
 * `Platform_sdk_version` key from Soong's JSON variables files. If no such file yields a level, it
 * takes the highest numbered directory under prebuilts/sdk, and after that a fixed default.
 * getCachedOrResolveSdkInfo is the cached entry point: it builds a key from the normalized
 * checkout, the Soong output directory and the lunch target. On the event dispatch thread it never
 * touches the disk; elsewhere it re-resolves only when the cached entry looks out of date.
 * resolveSdkInfoWithEnv does the uncached work and always writes its result into the shared map,
 * and invalidateCache removes entries.
 */
package com.android.tools.asfp.sdk

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.streams.asSequence
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads SDK information from Soong variable files without invoking `soong_ui`.
 *
 * Soong writes `out/soong/soong.<lunchTarget>.variables` (or `soong.<product>.variables`)
 * as JSON. This parser reads the `Platform_sdk_version` key directly.
 *
 * Resolution order:
 *  1. `out/soong/soong.<lunchTarget>.variables` (if a lunch target is provided)
 *  2. `out/soong/soong.<product>.variables` derived from the lunch target prefix
 *  3. `out/soong/soong.<product>.variables` with a leading `aosp_` removed from the product
 *  4. Any `soong.*.variables` file found in the soong directory
 *  5. `prebuilts/sdk/<latest-api>` directory (no build needed)
 *  6. Default to [DEFAULT_API_LEVEL]
 */
object SoongVariables {
  private val LOG = Logger.getInstance(SoongVariables::class.java)
  private val JSON = Json { ignoreUnknownKeys = true }
  const val DEFAULT_API_LEVEL = 37
  /**
   * Shared between the event dispatch thread, which only reads it, and background callers that
   * write it, so it is a concurrent map.
   */
  private val cachedSdkInfo = ConcurrentHashMap<CacheKey, CachedSdkEntry>()

  /**
   * A null lunch target is stored as an empty string, so null and "" share one entry. The Soong
   * directory is part of the key because an explicit outDir or environment variables can change
   * it.
   */
  private data class CacheKey(
    val repoCheckout: Path,
    val soongDir: Path,
    val lunchTarget: String,
  )

  /**
   * A varsMtimeMillis of -1 marks an entry that no parsed variables file backs. In that case
   * varsFile may still name a candidate that exists but produced no API level.
   */
  data class CachedSdkEntry(
    val varsFile: Path?,
    val varsMtimeMillis: Long,
    val info: SoongSdkInfo,
  )

  @JvmStatic
  @JvmOverloads
  fun invalidateCache(repoCheckout: Path? = null) {
    if (repoCheckout == null) {
      cachedSdkInfo.clear()
      return
    }

    // Normalizes the same way the resolve paths build keys. Every entry for this checkout is
    // dropped, whatever its Soong directory or lunch target.
    val normalizedTop = repoCheckout.toAbsolutePath().normalize()
    cachedSdkInfo.keys.removeIf { it.repoCheckout == normalizedTop }
  }

  @JvmStatic
  @JvmOverloads
  fun getCachedOrResolveSdkInfo(
    repoCheckout: Path,
    lunchTarget: String? = null,
    outDir: Path? = null,
  ): SoongSdkInfo {
    val normalizedTop = repoCheckout.toAbsolutePath().normalize()
    val soongDir = getSoongOutDir(normalizedTop, outDir)
    val key = CacheKey(normalizedTop, soongDir, lunchTarget.orEmpty())
    val cached = cachedSdkInfo[key]

    // Never parse JSON or walk the filesystem on the EDT — return a cached (possibly
    // stale) value, or the default API level until a background/sync path warms the cache.
    val app = ApplicationManager.getApplication()
    // With no application instance, for example outside the IDE, the call is treated as off the
    // event dispatch thread.
    val isEdt = app != null && app.isDispatchThread
    if (isEdt) {
      if (cached != null) return cached.info
      LOG.debug("SoongVariables resolved on EDT for $repoCheckout with default fallback")
      // This default is not cached, so a later background call still resolves and stores the real
      // value.
      return SoongSdkInfo(DEFAULT_API_LEVEL, null)
    }

    if (cached != null) {
      // For a default-backed entry, a refresh happens once a candidate file or any
      // soong.*.variables file exists. So a candidate that exists but yields no level causes a
      // fresh resolve on every call.
      val needsRefresh = if (cached.varsMtimeMillis == -1L) {
        getCandidateVariablesFiles(soongDir, lunchTarget).any { Files.isRegularFile(it) } ||
          hasAnyVariablesFile(soongDir)
      } else {
        // Otherwise a refresh happens when the recorded file is gone or its mtime changed. For
        // example, cached 1000 against a current 2000 refreshes. An unreadable mtime gives -1,
        // which also differs and forces a refresh.
        cached.varsFile != null &&
          (!Files.isRegularFile(cached.varsFile) ||
            lastModifiedMillis(cached.varsFile, -1L) != cached.varsMtimeMillis)
      }

      if (!needsRefresh) {
        return cached.info
      }
    }

    return resolveSdkInfo(normalizedTop, lunchTarget, outDir)
  }

  @JvmStatic
  @JvmOverloads
  fun resolveSdkInfo(
    repoCheckout: Path,
    lunchTarget: String? = null,
    outDir: Path? = null,
  ): SoongSdkInfo {
    // Production reads the real environment; resolveSdkInfoWithEnv lets callers inject variables.
    return resolveSdkInfoWithEnv(repoCheckout, lunchTarget, outDir, System::getenv)
  }

  internal fun resolveSdkInfoWithEnv(
    repoCheckout: Path,
    lunchTarget: String? = null,
    outDir: Path? = null,
    env: (String) -> String? = System::getenv,
  ): SoongSdkInfo {
    val normalizedTop = repoCheckout.toAbsolutePath().normalize()
    val soongDir = getSoongOutDir(normalizedTop, outDir, env)
    val key = CacheKey(normalizedTop, soongDir, lunchTarget.orEmpty())

    val fromVars = findFromSoongVariables(soongDir, lunchTarget)
    val resolved = fromVars
      ?: findFromPrebuiltsSdk(normalizedTop)
      ?: SoongSdkInfo(DEFAULT_API_LEVEL, DEFAULT_API_LEVEL.toString())

    // When nothing parsed, the first existing candidate is still recorded, so the entry points at
    // the file a later build would update.
    val varsFile = fromVars?.sourceFile
      ?: getCandidateVariablesFiles(soongDir, lunchTarget).firstOrNull { Files.isRegularFile(it) }
    // An mtime is recorded only for a successful parse; every other case stores -1 so the cache
    // check re-scans the directory.
    val varsMtime = if (fromVars != null && varsFile != null && Files.isRegularFile(varsFile)) {
      lastModifiedMillis(varsFile, -1L)
    } else {
      -1L
    }
    cachedSdkInfo[key] = CachedSdkEntry(
      varsFile = varsFile,
      varsMtimeMillis = varsMtime,
      info = resolved,
    )
    return resolved
  }

  /**
   * List variables files to try in priority order, including internal naming variants.
   */
  private fun getCandidateVariablesFiles(soongDir: Path, lunchTarget: String?): List<Path> {
    // Without a lunch target only the generic name is returned, and findFromSoongVariables then
    // relies on its directory scan.
    if (lunchTarget.isNullOrBlank()) return listOf(soongDir.resolve("soong.variables"))

    // For "aosp_foo-eng" the candidates are soong.aosp_foo-eng.variables,
    // soong.aosp_foo.variables, soong.foo.variables and soong.variables. distinct drops repeats,
    // such as when the target has no dash.
    val shortName = lunchTarget.trim().substringBefore('-')

    // Build candidate list with deduplication - avoids processing invalid empty strings
    val candidates = sequenceOf(
      lunchTarget.trim().takeIf { it.isNotEmpty() }?.let { "soong.$it.variables" },
      shortName.takeIf { it.isNotEmpty() }?.let { "soong.$it.variables" },
      shortName.removePrefix("aosp_").takeIf { it.isNotEmpty() }?.let { "soong.$it.variables" },
      "soong.variables"
    )
      .filterNotNull()
      .distinct()
      .map(soongDir::resolve)
      .toList()

    return candidates
  }

  /**
   * Priority: explicit outDir (relative paths resolved against the checkout), then OUT_DIR, then
   * ANDROID_PRODUCT_OUT, then OUT_DIR_COMMON_BASE plus the checkout's directory name, then
   * <checkout>/out.
   */
  internal fun getSoongOutDir(
    repoCheckout: Path,
    outDir: Path? = null,
    env: (String) -> String? = System::getenv,
  ): Path {
    val top = repoCheckout.toAbsolutePath().normalize()
    if (outDir != null) {
      val resolved = if (outDir.isAbsolute) {
        outDir.toAbsolutePath().normalize()
      } else {
        top.resolve(outDir).toAbsolutePath().normalize()
      }
      return resolved.resolve("soong")
    }

    env("OUT_DIR")?.takeIf { it.isNotBlank() }?.let {
      val path = Path.of(it)
      val absolutePath = if (path.isAbsolute) path else top.resolve(path)
      return absolutePath.toAbsolutePath().normalize().resolve("soong")
    }

    val derivedOutDir = env("ANDROID_PRODUCT_OUT")
      ?.takeIf { it.isNotBlank() }
      ?.let {
        val path = Path.of(it)
        val absolutePath = if (path.isAbsolute) path else top.resolve(path)
        // For /src/out/target/product/foo, three parents give /src/out. A path with fewer
        // ancestors yields null and falls through to the next source.
        absolutePath.toAbsolutePath().normalize().parent?.parent?.parent
      }
    if (derivedOutDir != null) {
      return derivedOutDir.resolve("soong")
    }

    val commonBase = env("OUT_DIR_COMMON_BASE")?.takeIf { it.isNotBlank() }
    // fileName is null for a root path, which skips the common-base rule.
    val topDirName = top.fileName
    if (commonBase != null && topDirName != null) {
      // A relative common base is made absolute against the process working directory, not the
      // checkout.
      return Path.of(commonBase).resolve(topDirName).toAbsolutePath().normalize().resolve("soong")
    }

    return top.resolve("out/soong")
  }

  private fun findFromSoongVariables(soongDir: Path, lunchTarget: String?): SoongSdkInfo? {
    if (!Files.isDirectory(soongDir)) return null

    if (!lunchTarget.isNullOrBlank()) {
      for (candidate in getCandidateVariablesFiles(soongDir, lunchTarget)) {
        // soong.variables is skipped here, but the directory scan below still reaches it, ordered
        // by mtime with the others.
        if (candidate.name != "soong.variables" && Files.isRegularFile(candidate)) {
          parseVariablesFile(candidate)?.let { return it }
        }
      }
    }

    // Newest file first; ties are ordered by name, descending.
    val modifiedTimeComparator = compareByDescending<Path> { lastModifiedMillis(it, 0L) }
    // A listing failure is logged and becomes an empty list, so the caller falls back to
    // prebuilts.
    val candidates = runCatching {
      Files.list(soongDir).use { stream ->
        stream
          .asSequence()
          .filter(::isSoongVariablesFile)
          .sortedWith(modifiedTimeComparator.thenByDescending { it.name })
          .toList()
      }
    }.onFailure {
      LOG.warn("Failed to list $soongDir", it)
    }.getOrDefault(emptyList())

    for (candidate in candidates) {
      // The first file that yields a positive level wins; files that fail to parse are skipped.
      parseVariablesFile(candidate)?.let { return it }
    }

    return null
  }

  /**
   * Parse a Soong variables JSON file and extract the SDK version.
   */
  fun parseVariablesFile(file: Path): SoongSdkInfo? {
    // runCatching is inline, so the `return null` statements below leave parseVariablesFile
    // directly without a warning. I/O errors, malformed JSON or a non-object root are logged and
    // give null.
    return runCatching {
      val content = file.readText()
      val jsonObj = JSON.parseToJsonElement(content).jsonObject

      // Extract Platform_sdk_version (integer)
      val platformSdkVersion = jsonObj["Platform_sdk_version"]
        ?.jsonPrimitive
        ?.intOrNull
        ?: return null

      // Validate positive API level
      if (platformSdkVersion <= 0) return null

      // Extract Platform_sdk_version_full (string, optional)
      val platformSdkVersionFull = jsonObj["Platform_sdk_version_full"]
        ?.jsonPrimitive
        ?.contentOrNull

      SoongSdkInfo(
        apiLevel = platformSdkVersion,
        versionFull = platformSdkVersionFull,
        sourceFile = file,
      )
    }.getOrElse {
      LOG.warn("Failed to parse Soong variables file $file", it)
      null
    }
  }

  /**
   * Last-resort fallback: check prebuilts/sdk/ for the latest SDK directory.
   */
  private fun findFromPrebuiltsSdk(repoCheckout: Path): SoongSdkInfo? {
    // Only directories with positive integer names count, for example 33, 34 and current give 34.
    // A listing error returns null silently.
    val sdkDir = repoCheckout.resolve("prebuilts/sdk")
    if (!Files.isDirectory(sdkDir)) return null

    val latestApi = runCatching {
      Files.list(sdkDir).use { stream ->
        stream
          .asSequence()
          .filter { Files.isDirectory(it) }
          .mapNotNull { it.name.toIntOrNull() }
          .filter { it > 0 }
          .maxOrNull()
      }
    }.getOrNull() ?: return null

    return SoongSdkInfo(latestApi, latestApi.toString())
  }

  /**
   * Requires a regular file and excludes the `.extra.variables` companions, which otherwise match
   * the pattern.
   */
  private fun isSoongVariablesFile(path: Path): Boolean =
    Files.isRegularFile(path) &&
      path.name.startsWith("soong.") &&
      path.name.endsWith(".variables") &&
      !path.name.endsWith(".extra.variables")

  private fun hasAnyVariablesFile(soongDir: Path): Boolean {
    if (!Files.isDirectory(soongDir)) return false
    // A listing error counts as no file present.
    return runCatching {
      Files.list(soongDir).use { stream -> stream.anyMatch(::isSoongVariablesFile) }
    }.getOrDefault(false)
  }

  /**
   * Callers choose the fallback: -1 means "unknown" for cache comparisons, and 0 sorts unreadable
   * files last in the scan.
   */
  private fun lastModifiedMillis(path: Path, fallbackMillis: Long): Long =
    runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(fallbackMillis)
}
