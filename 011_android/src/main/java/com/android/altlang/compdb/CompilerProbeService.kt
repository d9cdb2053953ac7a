package com.android.altlang.compdb

import com.intellij.codeWithMe.ClientId
import com.intellij.concurrency.ThreadContext
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.Job

import org.jetbrains.annotations.VisibleForTesting

/**
 * Cached access to results of running the compiler.
 *
 * <p>This tracks which compilers we cannot launch, and returns before calling them again.
 */
@Service(Service.Level.APP)
class CompilerProbeService {
  private val resourceDirs = ConcurrentHashMap<String, CompletableFuture<String>>()
  private val searchPaths =
    ConcurrentHashMap<SearchPathKey, CompletableFuture<List<CompilerSearchPath>>>()
  private val unrunnableCompilers: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /**
   * Data-class equality compares the argument list by contents, so equal lists share one cache
   * entry.
   */
  private data class SearchPathKey(
    val compiler: String,
    val arguments: List<String>,
    val language: CompilerLanguage,
    val workingDirectory: String,
  )

  /**
   * Returns the compiler's resource directory, as reported by {@code -print-resource-dir}, or an
   * empty string if it cannot be determined. The result is cached across calls.
   */
  fun resourceDirectory(compilerPath: String, project: Project): String {
    if(compilerPath.isEmpty() || !isTrusted(project, compilerPath)) return ""
    return cached(resourceDirs, compilerPath) { compiler -> probeResourceDirectory(compiler, null) }
  }

  /**
   * Returns the compiler's resource directory under the environment defined by `workingDirectory`,
   * or an empty string if it cannot be determined.
   */
  fun resourceDirectory(compilerPath: String, workingDirectory: File, project: Project): String {
    if (compilerPath.isEmpty() || !isTrusted(project, compilerPath)) return ""
    // Key on the resolved path so different working directories that all query the
    // same compiler reuse one result.
    val key = resolveCompilerKey(compilerPath, workingDirectory.path)
    return cached(resourceDirs, key) { compiler -> probeResourceDirectory(compiler, workingDirectory) }
  }

  fun headerSearchPaths(
    compiler: String,
    probeArguments: List<String>,
    language: CompilerLanguage,
    workingDirectory: File,
    project: Project,
  ): List<CompilerSearchPath> {
    if (!isTrusted(project, compiler)) return emptyList()
    // Every distinct compiler, argument list, language and working directory probes once.
    val key = SearchPathKey(compiler, probeArguments, language, workingDirectory.path)
    return cached(searchPaths, key) { probeSearchPaths(key) }
  }

  @VisibleForTesting
  fun clearCache() {
    resourceDirs.clear()
    searchPaths.clear()
    unrunnableCompilers.clear()
  }

  private fun isTrusted(project: Project, compiler: String): Boolean {
    // Spawning the compiler executes a command controlled by the opened
    // project, so do not run it for untrusted projects.
    if (TrustedProjects.isProjectTrusted(project)) return true
    Logger.getInstance(CompilerProbeService::class.java).warn("Not running $compiler because the project is untrusted")
    return false
  }

  // Runs the probe once per key; concurrent callers poll the first caller's future so they
  // stay cancellable, and retry if that probe failed.
  private fun <K, V> cached(
    cache: ConcurrentHashMap<K, CompletableFuture<V>>,
    key: K,
    probe: (K) -> V,
  ): V {
    while (true) {
      ProgressManager.checkCanceled()
      val freshFuture = CompletableFuture<V>()
      val raceWinner = cache.putIfAbsent(key, freshFuture)
      if (raceWinner == null) {
        try {
          val probeResult = probe(key)
          freshFuture.complete(probeResult)
          return probeResult
        } catch (throwable: Throwable) {
          // Removes the entry only if it still maps to this future, so an entry a later caller
          // already put in is kept and the next caller runs the probe again.
          cache.remove(key, freshFuture)
          // Completes the future even on failure so waiting callers get an ExecutionException and
          // retry instead of polling forever.
          freshFuture.completeExceptionally(throwable)
          throw throwable
        }
      }
      while (true) {
        ProgressManager.checkCanceled()
        try {
          // The short timed wait lets the waiter check for cancellation about every 10 ms instead
          // of blocking until the first probe ends.
          return raceWinner.get(10, TimeUnit.MILLISECONDS)
        } catch (cancelled: TimeoutException) {
          continue
        } catch (cancelled: InterruptedException) {
          throw ProcessCanceledException(cancelled)
        } catch (failed: ExecutionException) {
          // Leaves only the inner loop; the outer loop tries putIfAbsent again, so this caller may
          // run the probe itself.
          break
        }
      }
    }
  }

  private fun probeResourceDirectory(compilerPath: String, workingDirectory: File?): String {
    return try {
      val cmd = GeneralCommandLine(compilerPath, "-print-resource-dir")
      // A missing working directory falls back to the default instead of failing the launch.
      if (workingDirectory?.isDirectory == true) {
        cmd.withWorkDirectory(workingDirectory)
      }

      val output = runProcess(cmd, 2000)
      if (output.exitCode == 0) {
        output.stdout.trim()
      } else {
        Logger.getInstance(CompilerProbeService::class.java).warn(
          "Failed to get resource directory for $compilerPath. Exit code: ${output.exitCode}, stderr: ${output.stderr}"
        )
        ""
      }
    } catch(exp: CancellationException) {
      // Cancellation is rethrown so cached() drops the entry instead of storing "".
      throw exp
    } catch(exp: ProcessCanceledException) {
      throw exp
    } catch (e: Exception) {
      // Other failures return "", which cached() keeps like any result until clearCache().
      Logger.getInstance(CompilerProbeService::class.java).warn("Failed to get resource directory for $compilerPath", e)
      ""
    }
  }

  private fun probeSearchPaths(key: SearchPathKey): List<CompilerSearchPath> {
    val resolved = resolveCompilerKey(key.compiler, key.workingDirectory)
    // Checked before creating temp files or spawning anything.
    if (resolved in unrunnableCompilers) return emptyList()

    // If the compiler has any path component, the resolved relative compiler path needs to exist.
    if (hasPathComponent(key.compiler) && !File(resolved).isFile) {
      unrunnableCompilers += resolved
      return emptyList()
    }

    var stubIn: File? = null
    var stubOut: File? = null
    return try {
      ProgressManager.checkCanceled()
      // The empty stub is preprocessed only so the driver prints its search list; both files are
      // deleted in finally.
      stubIn = Files.createTempFile("altlang-probe", ".src").toFile()
      stubOut = Files.createTempFile("altlang-probe", ".out").toFile()

      val commandLine =
        GeneralCommandLine(resolved)
          .withParameters(key.arguments)
          .withParameters(
            "-v",
            "-E",
            "-x",
            key.language.driverName,
            stubIn.path,
            "-o",
            stubOut.path
          )
          .withWorkDirectory(key.workingDirectory)
      val output = runProcess(commandLine, 10000)
      // The search list is read from stderr, where -v prints it; relative entries resolve against
      // the working directory.
      val searchPaths = CompilerSearchPaths.parseSearchList(output.stderr, File(key.workingDirectory))
      if (searchPaths.isEmpty()) {
        // Only these two exit codes mark the compiler unrunnable; other empty results are not
        // remembered.
        if (output.exitCode == 127 || output.exitCode == -1073741515) {
          unrunnableCompilers += resolved
        }
        Logger.getInstance(CompilerProbeService::class.java).warn(
          "Header search path probe produced nothing for ${key.compiler} " +
            "(exit ${output.exitCode}, timeout ${output.isTimeout}). " +
            "The includes node will be incomplete."
        )
      }
      searchPaths
    } catch (exp: CancellationException) {
      throw exp
    } catch (exp: ProcessCanceledException) {
      throw exp
    } catch(exp: com.intellij.execution.ExecutionException) {
      // A launch failure marks the resolved compiler unrunnable, so later keys for it return at
      // once.
      unrunnableCompilers += resolved
      Logger.getInstance(CompilerProbeService::class.java).warn("Header search path probe failed for ${key.compiler}", exp)
      emptyList()
    } catch (e: Exception) {
      Logger.getInstance(CompilerProbeService::class.java).warn("Header search path probe failed for ${key.compiler}", e)
      emptyList()
    } finally {
      stubIn?.delete()
      stubOut?.delete()
    }
  }

  private fun runProcess(commandLine: GeneralCommandLine, timeoutMillis: Int): ProcessOutput {
    // Callers that cancel via a coroutine `Job` may have no surrounding progress indicator;
    // create one so the process is stopped when the job is cancelled.
    ProgressManager.checkCanceled()
    val threadIndicator = ProgressManager.getGlobalProgressIndicator()
    // A Job is only looked up when there is no thread indicator, so when present the bridge is
    // always a fresh EmptyProgressIndicator.
    val callerJob = if (threadIndicator == null) ThreadContext.currentThreadContext()[Job] else null
    val bridge = threadIndicator ?: callerJob?.let { EmptyProgressIndicator().apply { start() } }
    // Mirror job cancellation onto the indicator.
    val cancelHandle = callerJob?.invokeOnCompletion { cause -> if (cause != null && bridge != null) bridge.cancel() }
    val output = try {
      // Cancellation checks inside cannot throw while the process runs; cancellation reaches the
      // process only through the indicator, which stops it and marks the output cancelled.
      ProgressManager.getInstance().computeInNonCancelableSection<ProcessOutput, Exception> {
        val processHandler = CapturingProcessHandler(commandLine)
        if (bridge != null) processHandler.runProcessWithProgressIndicator(bridge, timeoutMillis)
        else processHandler.runProcess(timeoutMillis)
      }
    } finally {
      // Detaches the completion handler so cancelling the job after this call cannot touch the
      // indicator.
      cancelHandle?.dispose()
    }
    if (output.isCancelled) {
      // Throws the pending cancellation first if there is one; otherwise a plain
      // ProcessCanceledException.
      ProgressManager.checkCanceled()
      throw ProcessCanceledException()
    }
    ProgressManager.checkCanceled()
    return output
  }

  /**
   * Both separators count on every platform.
   */
  private fun hasPathComponent(compiler: String): Boolean =
    File(compiler).isAbsolute || '/' in compiler || '\\' in compiler

  /**
   * Key for a compiler: a bare name is used as is (so it is cached across working
   * directories); a path is resolved against `workingDirectory` and normalized.
   */
  private fun resolveCompilerKey(compiler: String, workingDirectory: String): String =
    if (hasPathComponent(compiler)) File(workingDirectory).resolve(compiler).normalize().path
    else compiler

  companion object {
    fun getInstance(): CompilerProbeService {
      val clazz = CompilerProbeService::class.java
      return ApplicationManager.getApplication().getService(clazz)
        ?: throw RuntimeException("Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})")
    }
  }
}
