/*
 * Launches the lightbuild-daemon binary from a Lume distribution as a child process, downloading
 * the distribution first if its directory is missing. The command is the daemon path and project
 * root, then flags drawn from the context and the constructor options, then the caller's args.
 * With no listener the child shares this process's streams; with one, stderr is merged into stdout
 * and each line goes to the listener. A nonzero exit code becomes LumeBuildFailedException.
 */
package org.melrator.android.cli

import java.io.File
import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader
import org.melrator.android.cli.utils.CliOsInfo

internal abstract class BaseLumeExecutor(
  protected val lumeContext: LumeContext,
  protected val distributionDownloader: LumeDistributionDownloader,
  protected val callerId: CallerId = CallerId.ANDROID_CLI,
  protected val plainOutput: Boolean = false,
) {
  /**
   * Converts the array and delegates to the list overload.
   */
  public fun execute(
    args: Array<String>,
    debug: Boolean,
    executionOutputListener: ((line: String) -> Unit)?,
  ): Unit = execute(args.toList(), debug, executionOutputListener)

  public fun execute(
    args: List<String>,
    debug: Boolean,
    executionOutputListener: ((line: String) -> Unit)?,
  ) {
    if (!lumeContext.distributionPath.exists()) {
      log(executionOutputListener, "Lightbuild distribution version ${lumeContext.config.lumeVersion} not found. Attempting to download...")
      // A failed download throws here, before the binary lookup is attempted.
      val success = distributionDownloader.download(lumeContext.config.lumeVersion)
      if (!success) {
        throw RuntimeException("Failed to download Lightbuild distribution.")
      }
    }
    val lightbuildExe = findLightbuildDaemonBinary()
    val loggingFile = lumeContext.distributionPath.parentFile.resolve("logging.properties")
    // Prefers logging.properties beside the distribution directory, falling back to
    // default-logging.properties under homePath; the flag is added only if the chosen file exists.
    val loggingProps = if (loggingFile.exists()) loggingFile else lumeContext.homePath.resolve("default-logging.properties")
    val command = mutableListOf<String>()
    command.run {
      add(lightbuildExe.absolutePath)
      add(lumeContext.config.projectRoot.absolutePath)
      if (debug) {
        add("--debug-jvm")
      }
      add("--caller_id=${callerId.id}")
      if (loggingProps.exists()) {
        add("--logging-properties=${loggingProps.absolutePath}")
      }
      if (plainOutput) {
        add("--plain")
      }

      lumeContext.gradleContext?.let { gradleContext ->
        gradleContext.gradleDistribution?.let { gradleDistribution ->
          add("--gradle-distribution=${gradleDistribution.absolutePath}")
        }
        gradleContext.gradleUserHomeDir?.let { add("--gradle-user-home=${it.absolutePath}") }
        if (gradleContext.offlineRepos.isNotEmpty()) {
          // Absolute repo paths are joined by commas, so repos /a and /b give
          // --offline-repos=/a,/b.
          add("--offline-repos=${gradleContext.offlineRepos.joinToString(",") { it.absolutePath }}")
        }
        if (gradleContext.gradleKotlinInProcessStrategy) {
          add("--gradle-kotlin-in-process-strategy")
        }
      }
      // Caller args go last, after every built-in flag.
      addAll(args)
    }
    val processBuilder =
      ProcessBuilder(command)
        .directory(lumeContext.config.projectRoot)
        .also { builder ->
          lumeContext.androidRoot?.let { root -> builder.environment()["ANDROID_PREFS_ROOT"] = root.path }
        }
        .also { builder ->
          if (executionOutputListener == null) {
            builder.inheritIO()
          } else {
            builder.redirectErrorStream(true)
          }
        }

    val process = processBuilder.start()

    if (executionOutputListener != null) {
      // Lines are read until the child closes its output, which keeps the pipe drained before
      // waitFor.
      process.inputStream.bufferedReader().useLines { lines -> lines.forEach { log(executionOutputListener, it) } }
    }

    val exitCode = process.waitFor()
    if (exitCode != 0) {
      throw LumeBuildFailedException(exitCode)
    }
  }

  private fun findLightbuildDaemonBinary(): File {
    val binaryName = if (CliOsInfo.isWindows()) "lightbuild-daemon.exe" else "lightbuild-daemon"
    val lightbuildPath = lumeContext.distributionPath.resolve(binaryName)
    // The binary must both exist and be executable.
    if (lightbuildPath.exists() && lightbuildPath.canExecute()) {
      return lightbuildPath
    } else {
      throw RuntimeException("Could not find a valid lightbuild-daemon binary at $lightbuildPath")
    }
  }

  /**
   * Sends the message to the listener when one is given, otherwise prints it to stdout.
   */
  protected fun log(listener: ((line: String) -> Unit)?, message: String) {
    if (listener != null) {
      listener(message)
    } else {
      println(message)
    }
  }
}
