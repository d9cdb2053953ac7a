package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.sdk.AsfpPlatformDir
import com.android.tools.asfp.soong.render.AarResExtractor
import com.android.tools.asfp.soong.render.ContentAddressedStore
import com.android.tools.asfp.soong.render.ResourceZipExtractor
import com.intellij.openapi.application.PathManager
import java.nio.file.Path

/**
 * Filesystem roots for the ASfP caches.
 *
 * Every ASfP cache — the res AARs, the AOSP `res/…` zips, the R-synth output,
 * and the fast-preview scratch — lives under the IDE system dir
 * (`PathManager.getSystemDir()`), keyed per AOSP checkout so multiple checkouts
 * never collide. Nothing is ever written under `$ANDROID_BUILD_TOP`; `buildTop`
 * is passed in only to derive the per-checkout dir.
 *
 *  - `aars` / `resZips` are [ContentAddressedStore] roots backing
 *    [AarResExtractor] / [ResourceZipExtractor].
 *  - `rSynth` / `fastPreview` hold generated outputs.
 *
 * This class is a pure path computation; it creates no directories.
 */
data class AsfpCacheRoots(
  /** `<systemDir>/asfp/<checkoutId>` — the per-checkout cache root. */
  val root: Path,
  /** Extracted res AARs — [ContentAddressedStore] root. */
  val aars: Path,
  /** Extracted `res/…` overlay — [ContentAddressedStore] root. */
  val resZips: Path,
  /** Output of the R-synth pass. */
  val rSynth: Path,
  /** Scratch space for Fast Preview. */
  val fastPreview: Path,
  /** Content-addressed store shared across checkouts. */
  val casRoot: Path = root.parent.resolve("cas"),
  /** Per-checkout resource index dir. */
  val indexDir: Path = root.resolve("index"),
) {

  /** Res-AAR [ContentAddressedStore] holding the extracted AARs. */
  fun aarStore(): ContentAddressedStore = ContentAddressedStore.forKind(aars, kind = "aars")

  /** Res-zip [ContentAddressedStore] holding the extracted `res/…` overlay files. */
  fun resZipStore(): ContentAddressedStore = ContentAddressedStore.forKind(resZips, kind = "res-zips")

  /** The AAR extractor wired to this layout's res-AAR store and dir. */
  fun aarExtractor(): AarResExtractor = AarResExtractor(aarStore(), aars)

  /** The res-zip extractor wired to this layout's res-zip store and dir. */
  fun resZipExtractor(): ResourceZipExtractor = ResourceZipExtractor(resZipStore(), resZips)

  companion object {
    /**
     * Resolves the roots for [buildTop], keyed by its [AsfpPlatformDir] checkout id
     * and rooted under [systemDir] (defaults to the IDE system dir).
     */
    @JvmStatic
    @JvmOverloads
    fun forCheckout(
      buildTop: Path,
      systemDir: Path = defaultSystemDir(),
    ): AsfpCacheRoots {
      // Normalizing to an absolute path first means different spellings of the same checkout, such
      // as `./aosp` and `aosp/../aosp`, reach checkoutId as one path and so share one cache root.
      val normTop = buildTop.toAbsolutePath().normalize()
      val checkoutId = AsfpPlatformDir.checkoutId(normTop)
      // Example: systemDir `/s` and checkout id `X` give root `/s/asfp/X`, aars `/s/asfp/X/aars`
      // and r-synth `/s/asfp/X/r-synth`.
      val root = systemDir.resolve("asfp").resolve(checkoutId)
      // casRoot `<systemDir>/asfp/cas` equals the default `root.parent.resolve("cas")`, because
      // root's parent is `<systemDir>/asfp`. Every checkout gets the same casRoot, so it is shared
      // rather than per checkout.
      return AsfpCacheRoots(
        root = root,
        aars = root.resolve("aars"),
        resZips = root.resolve("res-zips"),
        rSynth = root.resolve("r-synth"),
        fastPreview = root.resolve("fast-preview"),
        casRoot = systemDir.resolve("asfp").resolve("cas"),
        indexDir = root.resolve("index"),
      )
    }

    /**
     * The IDE system dir ASfP caches under. Falls back to the `idea.system.path`
     * system property when `PathManager` throws. If both are unavailable this
     * fails rather than write under `buildTop`.
     */
    internal fun defaultSystemDir(): Path {
      // runCatching catches any Throwable from PathManager, so the property fallback covers every
      // kind of failure, not only exceptions.
      return runCatching { PathManager.getSystemDir() }
        .getOrElse { cause ->
          val prop = System.getProperty("idea.system.path")
          // A null or blank property fails here with the PathManager failure attached as the
          // cause. It never falls back to buildTop or the working dir.
          if (prop.isNullOrBlank()) {
            throw IllegalStateException(
              "PathManager.getSystemDir() is unavailable; ASfP caches must never write under " +
                "buildTop ($cause)",
              cause,
            )
          }
          // The property value is used as-is. A relative value stays relative and resolves against
          // the process working directory.
          Path.of(prop)
        }
    }

    /** Convenience: just the res-AARs dir for [buildTop] under [systemDir]. */
    @JvmStatic
    @JvmOverloads
    fun aars(buildTop: Path, systemDir: Path = defaultSystemDir()): Path =
      forCheckout(buildTop, systemDir).aars

    /** Convenience: just the res-zips dir for [buildTop] under [systemDir]. */
    @JvmStatic
    @JvmOverloads
    fun resZips(buildTop: Path, systemDir: Path = defaultSystemDir()): Path =
      forCheckout(buildTop, systemDir).resZips

    /** Convenience: just the R-synth dir for [buildTop] under [systemDir]. */
    @JvmStatic
    @JvmOverloads
    fun rSynth(buildTop: Path, systemDir: Path = defaultSystemDir()): Path =
      forCheckout(buildTop, systemDir).rSynth

    /** Convenience: just the fast-preview scratch dir for [buildTop] under [systemDir]. */
    @JvmStatic
    @JvmOverloads
    fun fastPreview(buildTop: Path, systemDir: Path = defaultSystemDir()): Path =
      forCheckout(buildTop, systemDir).fastPreview
  }
}
