package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.sdk.AsfpPlatformDir
import com.google.common.annotations.VisibleForTesting
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.caches.CachesInvalidator
import com.intellij.openapi.diagnostic.logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Invalidation hook for ASfP on-disk caches. Cleanup is routed through
 * [AsfpPlatformDir.cleanUpIfInvalidated]:
 *
 *  1. **Explicit invalidate**: [invalidateCaches] (the IntelliJ
 *     [CachesInvalidator] mechanism) delegates to [invalidate], which writes the
 *     `.invalidate` marker into `<systemDir>/asfp/`. Cleanup then runs on the
 *     next IDE startup via [runStartupCleanup] in [StartupCleanupListener].
 *
 *  2. **Startup cleanup**: [runStartupCleanup] / [cleanUpIfInvalidated].
 *
 * **Guards:**
 *  - Cleanup is skipped for the rest of the process once an explicit invalidate
 *    has occurred in it, so caches in use are not deleted.
 *  - [runStartupCleanup] runs at most once per process
 *    ([startupCleanupRanInThisProcess] CAS).
 *  - Everything stays under the IDE system dir — never under `$ANDROID_BUILD_TOP`.
 */
class AsfpCachesInvalidator : CachesInvalidator() {

  override fun getDescription(): String? = null

  override fun invalidateCaches() {
    invalidate(AsfpCacheRoots.defaultSystemDir())
  }

  companion object {
    private val LOG = logger<AsfpCachesInvalidator>()

    /** The marker file the invalidate hook drops in the ASfP cache root. */
    const val INVALIDATE_MARKER_FILE = ".invalidate"

    /** Path of the invalidation marker under the ASfP cache root. */
    @JvmStatic
    fun markerPath(systemDir: Path): Path =
      systemDir.resolve("asfp").resolve(INVALIDATE_MARKER_FILE)

    /**
     * True once an explicit [invalidate] has run in this process. While set,
     * [runStartupCleanup] is a no-op.
     */
    private val invalidatedInThisProcess = AtomicBoolean(false)

    /**
     * Set once [runStartupCleanup] has run in this process, so the sweep fires
     * at most once per IDE session.
     */
    private val startupCleanupRanInThisProcess = AtomicBoolean(false)

    /**
     * Explicit invalidate: writes the `.invalidate` marker (holding the current
     * time in millis) into `<systemDir>/asfp/`. Never touches `$ANDROID_BUILD_TOP`.
     * Failures are logged, not thrown.
     *
     * Marks the process as invalidated so a same-session [runStartupCleanup] is
     * skipped.
     */
    @JvmStatic
    fun invalidate(systemDir: Path) {
      // The flag is set before the marker write, so this process skips startup cleanup even when
      // the write fails.
      invalidatedInThisProcess.set(true)
      val marker = markerPath(systemDir)
      runCatching {
        // `<systemDir>/asfp/` may not exist yet on a fresh system dir. Creating it is a no-op when
        // it already exists.
        Files.createDirectories(marker.parent)
        // An existing marker is overwritten, so repeated invalidations leave one marker holding
        // the latest time.
        Files.writeString(marker, System.currentTimeMillis().toString())
      }.onFailure { LOG.warn("Failed to write ASfP cache invalidation marker at $marker", it) }
    }

    /**
     * Once-per-process startup cleanup. Skipped entirely if an explicit
     * invalidate ran in this process. Otherwise it runs at most once — a later
     * call in the same session is a no-op.
     *
     * @return true iff the cleanup sweep actually ran (false when skipped or when
     *   already run this process).
     */
    @JvmStatic
    fun runStartupCleanup(systemDir: Path = AsfpCacheRoots.defaultSystemDir()): Boolean {
      // This check comes before the CAS, so a call skipped after an invalidate does not use up the
      // once-per-process slot.
      if (invalidatedInThisProcess.get()) return false
      // The compare-and-set is atomic, so when callers race only one of them runs the sweep.
      if (!startupCleanupRanInThisProcess.compareAndSet(false, true)) return false
      cleanUpIfInvalidated(systemDir)
      return true
    }

    /**
     * Thin wrapper over [AsfpPlatformDir.cleanUpIfInvalidated], without the
     * once-per-process guards of [runStartupCleanup].
     */
    @JvmStatic
    fun cleanUpIfInvalidated(systemDir: Path) {
      AsfpPlatformDir.cleanUpIfInvalidated(systemDir)
    }

    /** Test-only: reset the per-process guards so unit tests can re-run the one-shot. */
    @VisibleForTesting
    internal fun resetProcessGuardsForTest() {
      // Both flags are cleared so each test starts as a fresh process would.
      invalidatedInThisProcess.set(false)
      startupCleanupRanInThisProcess.set(false)
    }
  }

  /** Runs the once-per-process startup cleanup when the first IDE frame is created. */
  internal class StartupCleanupListener :
    AppLifecycleListener {
    override fun appFrameCreated(commandLineArgs: List<String>) {
      // This relies on the default system dir. If that cannot be resolved, the
      // IllegalStateException from defaultSystemDir propagates out of this callback.
      runStartupCleanup()
    }
  }
}
