package com.android.tools.asfp.cxx

import com.android.tools.asfp.ninja.NinjaIndexMain
import com.android.tools.asfp.ninja.ParallelNinjaReader
import com.android.tools.asfp.ninja.SoongToolchainDiscovery
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Key
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.pathString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import java.util.concurrent.CancellationException

/**
 * Drives construction of the Ninja index without parsing the Soong build graph in
 * this JVM.
 *
 * The build is handed off to a dedicated helper JVM ([NinjaIndexMain]) launched with
 * a fixed maximum heap; this JVM only loads the produced index.
 *
 * [ensureFresh] reuses an existing index when it is still fresh, otherwise it runs
 * the helper to build a new one. All work runs on [Dispatchers.IO], and waiting for
 * the helper is cancellable: on cancellation the helper process is destroyed.
 */
object AsfpNinjaIndexBuilder {

  /**
   * The helper's heap is fixed and independent of this JVM's own heap setting.
   */
  private const val HELPER_JVM_MAX_HEAP_FLAG = "-Xmx4g"

  /** Poll interval for awaiting helper-process exit while honoring cancellation. */
  private const val PROCESS_POLL_INTERVAL_MS = 100L

  /** Maximum length of the one-line summary. */
  private const val MAX_SUMMARY_LENGTH = 160

  /**
   * Maximum characters of helper output kept in memory; further output is dropped.
   */
  private const val MAX_CAPTURED_OUTPUT_LENGTH = 8 * 1024

  /**
   * Resolves the top Soong Ninja build file for [product] under [outDir].
   * Prefers the standard Soong ninja graph (`out/soong/build.<product>.ninja`).
   * Falls back to the combined manifest (`out/combined-<product>.ninja`) when only
   * the combined manifest exists. When neither is present, returns the Soong path
   * for diagnostics.
   */
  fun resolveTopNinjaFile(
    androidBuildTop: Path,
    product: String,
    outDir: Path = androidBuildTop.resolve("out")
  ): Path {
    val soong = outDir.resolve("soong").resolve("build.$product.ninja")
    if (Files.isRegularFile(soong)) return soong
    val combined = outDir.resolve("combined-$product.ninja")
    if (Files.isRegularFile(combined)) return combined
    // The Soong path is returned even when it is absent, so a missing-file error names the
    // preferred file.
    return soong
  }

  /**
   * Returns a [NinjaIndexSnapshot] backed by [indexPath], building the index if
   * needed.
   *
   * [current] is reused when it refers to the same index and is still fresh.
   * Otherwise a fresh index already at [indexPath] is loaded; failing that, the
   * index is rebuilt and then loaded.
   */
  suspend fun ensureFresh(
    androidBuildTop: Path,
    product: String,
    indexPath: Path,
    current: NinjaIndexSnapshot?,
    outDir: Path = androidBuildTop.resolve("out")
  ): IndexBuildResult = withContext(Dispatchers.IO) {
    // Checked before any filesystem work, so an already-cancelled caller does no I/O.
    coroutineContext.ensureActive()
    val resolved = indexPath.toAbsolutePath().normalize()
    // Paths are compared after normalization, so the same index reached through a relative path
    // still matches. A stale reader is never reused.
    if (current != null && current.indexPath == resolved && current.reader.isFresh()) {
      return@withContext IndexBuildResult(
          indexPath = resolved, rebuilt = false, snapshot = current)
    }
    val reusableSnapshot = AsfpNinjaIndex.loadIfFresh(androidBuildTop, product, resolved, outDir)

    if (reusableSnapshot != null) {
      return@withContext IndexBuildResult(
          indexPath = resolved, rebuilt = false, snapshot = reusableSnapshot)
    }

    build(androidBuildTop, product, resolved, outDir)
    // A cancellation that arrives after the helper finishes skips loading the newly written index.
    coroutineContext.ensureActive()
    val snapshot = AsfpNinjaIndex.load(androidBuildTop, product, resolved, outDir)
    IndexBuildResult(indexPath = resolved, rebuilt = true, snapshot = snapshot)
  }

  /**
   * Builds the index at [indexPath] by running [NinjaIndexMain] in its own helper
   * JVM with a fixed maximum heap.
   *
   * Returns once the helper exits. Throws [SoongNinjaFileMissingException] when the
   * top-level Ninja file is missing and [NinjaIndexHelperException] when the helper
   * exits with a non-zero code.
   */
  suspend fun build(
    androidBuildTop: Path,
    product: String,
    indexPath: Path,
    outDir: Path = androidBuildTop.resolve("out")
  ) = withContext(Dispatchers.IO) {
    coroutineContext.ensureActive()
    val ninjaFile = resolveTopNinjaFile(androidBuildTop, product, outDir)
    if (!ninjaFile.isRegularFile()) {
      throw SoongNinjaFileMissingException(ninjaFile)
    }
    val soongVariablesPath = SoongToolchainDiscovery.variablesFilePath(androidBuildTop, product, outDir)
    val extraTrackedFiles =
      if (soongVariablesPath.isRegularFile()) listOf(soongVariablesPath) else emptyList()

    // The helper runs on the same Java installation as this JVM.
    val helperJvm = Path.of(System.getProperty("java.home"), "bin", "java").absolutePathString()
    val classPath = buildHelperClasspath()
    val helperCommand =
      GeneralCommandLine(
          helperJvm,
          HELPER_JVM_MAX_HEAP_FLAG,
          "-cp",
          classPath,
          NinjaIndexMain::class.java.name,
          "--ninja",
          ninjaFile.toAbsolutePath().normalize().pathString,
          "--out",
          indexPath.toAbsolutePath().normalize().pathString,
          "--threads",
          ParallelNinjaReader.defaultThreadCount().toString(),
          "--base-dir",
          androidBuildTop.toAbsolutePath().normalize().pathString,
      )
    // The variables file is passed for tracking only when it exists as a regular file.
    for (file in extraTrackedFiles) {
      helperCommand.addParameters("--track", file.toAbsolutePath().normalize().pathString)
    }
    helperCommand.withWorkDirectory(androidBuildTop.toFile())
    val capturedOutput = StringBuilder()
    val processHandler = OSProcessHandler(helperCommand)
    processHandler.addProcessListener(
      object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          // Skip SYSTEM lines emitted by the platform itself; only keep what the
          // helper wrote.
          if (outputType == ProcessOutputTypes.SYSTEM) return
          // Output listeners run on the handler's reader threads while this coroutine reads the
          // buffer after exit, so both sides lock the same builder.
          synchronized(capturedOutput) {
            // Chunks are clipped to the remaining budget. With 8000 characters kept and a
            // 500-character chunk, only 192 are appended; once the budget reaches 8192, everything
            // else is dropped.
            val remaining = MAX_CAPTURED_OUTPUT_LENGTH - capturedOutput.length
            if (remaining > 0) {
              capturedOutput.append(event.text, 0, minOf(remaining, event.text.length))
            }
          }
        }
      }
    )
    processHandler.startNotify()
    awaitProcessCancellably(processHandler)
    // The poll loop can end because the process exited just as the coroutine was cancelled,
    // without ensureActive seeing it. This check stops a cancelled build from being reported as a
    // success or failure.
    if (!coroutineContext.isActive) {
      throw CancellationException("Helper JVM Ninja index build was cancelled")
    }
    // A missing exit code is treated as -1, so it counts as a failure rather than a success.
    val exitCode = processHandler.exitCode ?: -1
    if (exitCode != 0) {
      val output = synchronized(capturedOutput) { capturedOutput.toString().trim() }
      thisLogger().warn("NinjaIndexMain helper JVM exited with code $exitCode: $output")
      throw NinjaIndexHelperException(
          exitCode = exitCode,
          summary = summarizeHelperFailure(exitCode, output),
          output = output,
      )
    }
  }

  /**
   * Builds a one-line summary for a failed helper run. It combines the exit code
   * with the first non-blank line of the captured output, and truncates the result.
   */
  internal fun summarizeHelperFailure(exitCode: Int, output: String): String {
    val firstLine = output.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
    val summary =
      if (firstLine == null) "helper exited with code $exitCode"
      else "helper exited with code $exitCode: $firstLine"
    return summary.truncateSummary()
  }

  /**
   * Returns the first non-blank line of [text], truncated for display, or an empty
   * string when there is none.
   */
  internal fun oneLineSummary(text: String): String {
    val firstLine =
      text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
    return firstLine.truncateSummary()
  }

  /**
   * Keeps at most 160 characters: 159 taken, trailing spaces trimmed, then one ellipsis character.
   */
  private fun String.truncateSummary(): String =
      if (length <= MAX_SUMMARY_LENGTH) this
      else take(MAX_SUMMARY_LENGTH - 1).trimEnd() + "…"

  /**
   * Awaits [processHandler]'s exit while still reacting to coroutine cancellation.
   * Polls with a short timeout so cancellation is observed promptly; on cancellation
   * the process is destroyed and the [CancellationException] is rethrown.
   */
  internal suspend fun awaitProcessCancellably(processHandler: ProcessHandler) {
    try {
      // waitFor returns false while the process is still running after the timeout, so each pass
      // gives cancellation a chance to be seen within about 100 ms.
      while (!processHandler.waitFor(PROCESS_POLL_INTERVAL_MS)) {
        coroutineContext.ensureActive()
        kotlinx.coroutines.yield()
      }
    } catch (e: CancellationException) {
      // Destroy the helper before rethrowing so a cancelled build does not leave the separate JVM
      // running. Only CancellationException triggers this; other failures propagate without
      // destroying the process.
      processHandler.destroyProcess()
      throw e
    }
  }

  /**
   * Builds the helper-JVM classpath from the jars containing [NinjaIndexMain] and
   * the Kotlin stdlib, falling back to this JVM's `java.class.path` when either
   * cannot be located.
   */
  private fun buildHelperClasspath(): String {
    val ninjaJar = com.intellij.openapi.application.PathManager.getJarPathForClass(
      NinjaIndexMain::class.java
    )
    val kotlinStdlibJar = com.intellij.openapi.application.PathManager.getJarPathForClass(Unit::class.java)
    val fallbackJavaClassPath = System.getProperty("java.class.path") ?: ""
    return buildHelperClasspath(
      ninjaJar = ninjaJar,
      kotlinStdlibJar = kotlinStdlibJar,
      fallbackJavaClassPath = fallbackJavaClassPath,
    )
  }

  internal fun buildHelperClasspath(
    ninjaJar: String?,
    kotlinStdlibJar: String?,
    fallbackJavaClassPath: String,
  ): String {
    if (ninjaJar != null && kotlinStdlibJar != null) {
      // A linked set drops the second entry when both classes come from the same jar, while
      // keeping the helper's jar first.
      return linkedSetOf(ninjaJar, kotlinStdlibJar).joinToString(File.pathSeparator)
    }
    // If either jar is missing, keep whichever entries were resolved and append the
    // non-empty entries of the fallback classpath.
    return linkedSetOf<String>()
      .also { entries ->
        ninjaJar?.let(entries::add)
        kotlinStdlibJar?.let(entries::add)
        // Splitting an empty fallback yields one empty entry, which would add a blank classpath
        // element, so empty entries are filtered out.
        fallbackJavaClassPath.split(File.pathSeparator).filter { it.isNotEmpty() }.forEach(entries::add)
      }
      .joinToString(File.pathSeparator)
  }

}
