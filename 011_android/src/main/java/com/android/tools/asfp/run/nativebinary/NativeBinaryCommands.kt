package com.android.tools.asfp.run.nativebinary

import com.intellij.execution.CommandLineUtil
import java.nio.file.Path

/**
 * The composed shell commands to run one native binary variant, each as a single string. All
 * quoting is centralized through [CommandLineUtil.posixQuote].
 */
class NativeBinaryCommands(
  val serial: String, // empty = host
  val localBinary: Path,
  val remoteBinary: String,
  val localLibraries: List<Path> = emptyList(),
  val serviceToStop: String?,
  val programArgs: List<String>,
  val keptDeviceLibraries: List<String> = emptyList(),
  val pushedReasons: Map<String, String> = emptyMap(),
  val keptReasons: Map<String, String> = emptyMap(),
  /** Environment variables injected into the device / host run command. */
  val environmentVariables: Map<String, String> = emptyMap(),
  /** The product output directory, if known. */
  val productOut: Path? = null,
) {
  /** Builds the commands from a [NativeBinaryArtifacts.LibraryResolution]. */
  constructor(
    serial: String,
    localBinary: Path,
    remoteBinary: String,
    serviceToStop: String?,
    programArgs: List<String>,
    libraryResolution: NativeBinaryArtifacts.LibraryResolution,
    environmentVariables: Map<String, String> = emptyMap(),
    productOut: Path? = null,
  ) : this(
    serial = serial,
    localBinary = localBinary,
    remoteBinary = remoteBinary,
    localLibraries = libraryResolution.pushedLibraries,
    serviceToStop = serviceToStop,
    programArgs = programArgs,
    keptDeviceLibraries = libraryResolution.keptDeviceLibraries,
    pushedReasons = libraryResolution.pushedReasons,
    keptReasons = libraryResolution.keptReasons,
    environmentVariables = environmentVariables,
    productOut = productOut,
  )

  val isHost: Boolean
    get() = serial.isEmpty()
  /**
   * Parent directory of the remote binary, e.g. `/data/local/tmp/foo/foo` gives
   * `/data/local/tmp/foo`.
   */
  val remoteDir: String
    get() = remoteBinary.substringBeforeLast('/')

  /** One-line summary of library decisions. */
  fun librarySummaryLine(): String =
    NativeBinaryArtifacts.LibraryResolution(localLibraries, keptDeviceLibraries, pushedReasons, keptReasons).summaryLine()

  /** Service stop (if any), then `rm -rf <dir>` + `mkdir -p <dir>` (or just `mkdir -p`). */
  fun deviceSetUpCommands(cleanRemoteDir: Boolean = true): List<String> = buildList {
    // Runs in a subshell ending in `true` so a missing service or process never fails setup.
    // killall targets the binary's file name, e.g. `foo` for `/data/local/tmp/foo/foo`.
    serviceToStop?.let { add("(stop ${quote(it)} 2>/dev/null; killall ${quote(remoteBinary.substringAfterLast('/'))} 2>/dev/null; true)") }
    if (cleanRemoteDir) {
      add("rm -rf ${quote(remoteDir)} && mkdir -p ${quote(remoteDir)}")
    } else {
      add("mkdir -p ${quote(remoteDir)}")
    }
  }

  /** Marks the pushed binary itself executable. */
  fun deviceChmodCommand(): String =
    "chmod 755 ${quote(remoteBinary)}"

  /**
   * Removes any file in [remoteDir] that is NOT part of the current build (the binary or a
   * [localLibraries] entry), so a stale library can never be loaded via `LD_LIBRARY_PATH`.
   * Matching files are kept; everything else is deleted.
   */
  fun devicePruneStaleFilesCommand(): String {
    val expected = buildSet {
      add(remoteBinary.substringAfterLast('/'))
      localLibraries.forEach { add(it.fileName.toString()) }
    }
    // Each name is quoted so it matches literally as a `case` alternative rather than as a glob
    // pattern.
    val patterns = expected.joinToString(" | ") { quote(it) }
    val dir = quote(remoteDir)
    // The `-e`/`-L` test skips the literal `*` left when the directory is empty, while still
    // reaching dangling symlinks so they get deleted.
    val script =
      "for f in $dir/*; do " +
      "[ -e \"\$f\" ] || [ -L \"\$f\" ] || continue; " +
      "case \"\${f##*/}\" in $patterns) ;; *) rm -rf \"\$f\" ;; esac; done"
    // The C locale keeps glob expansion and `case` matching byte-wise and independent of the
    // device locale.
    return "LC_ALL=C sh -c ${quote(script)}"
  }

  /** The target binary invocation: env vars, then the remote binary path, then program args, POSIX-quoted. */
  fun deviceRunCommand(): String {
    val libPath = run {
      val existing = environmentVariables["LD_LIBRARY_PATH"]
      // The remote directory comes first so pushed libraries win, e.g. "/data/local/tmp/foo" and
      // "/vendor/lib64" give "/data/local/tmp/foo:/vendor/lib64".
      if (existing.isNullOrEmpty()) remoteDir else "$remoteDir:$existing"
    }
    // Only POSIX-valid env var names are passed as `NAME=VALUE` assignments; any other name
    // would not parse as an assignment.
    val env = (environmentVariables + ("LD_LIBRARY_PATH" to libPath)).filterKeys { VALID_ENV_NAME.matches(it) }
    val envPrefix = env.entries.joinToString(" ") { (varName, varValue) -> "$varName=${quote(varValue)}" }
    val args = (listOf(remoteBinary) + programArgs).joinToString(" ") { quote(it) }
    val run = if (envPrefix.isEmpty()) args else "$envPrefix $args"
    return "cd ${quote(remoteDir)} && $run"
  }

  /** Host run: `cd <bin dir> && <env VAR=val …> <binary> <args…>`. */
  fun hostRunCommand(): String {
    val env = environmentVariables.filterKeys { VALID_ENV_NAME.matches(it) }
    val envPrefix = env.entries.joinToString(" ") { (varName, varValue) -> "$varName=${quote(varValue)}" }
    // A relative binary is run by its file name from its own directory, after the `cd`.
    val binary = if (localBinary.isAbsolute) localBinary.toString() else "./${localBinary.fileName}"
    val args = (listOf(binary) + programArgs).joinToString(" ") { quote(it) }
    val run = if (envPrefix.isEmpty()) args else "$envPrefix $args"
    // A bare file name has no parent, so the command runs from the current directory.
    val dir = localBinary.parent?.toString() ?: "."
    return "cd ${quote(dir)} && $run"
  }

  /** A printable single-string rendering of the full run. */
  fun runScript(): String {
    if (isHost) return hostRunCommand()
    val adb = "adb -s ${quote(serial)}"
    val steps = buildList {
      // The device command is quoted again so it reaches `adb shell` as one word.
      deviceSetUpCommands().forEach { add("$adb shell ${quote(it)}") }
      add("$adb push ${quote(localBinary.toString())} ${quote(remoteBinary)}")
      localLibraries.forEach { add("$adb push ${quote(it.toString())} ${quote("$remoteDir/${it.fileName}")}") }
      add("$adb shell ${quote(deviceChmodCommand())}")
      add("$adb shell ${quote(deviceRunCommand())}")
    }
    // Joined with `&&` so a failed push or setup step stops the run.
    return steps.joinToString(" && ")
  }

  companion object {
    private fun quote(word: String): String = CommandLineUtil.posixQuote(word)

    /** POSIX portable env var name: starts with a letter or underscore, then [a-zA-Z0-9_]. */
    private val VALID_ENV_NAME = Regex("^[a-zA-Z_][a-zA-Z0-9_]*$")
  }
}
