package com.android.tools.asfp.run.nativetest

import com.android.altlang.dap.lldbdapkit.LldbDap
import com.android.altlang.dap.lldbkit.LldbCommand
import com.android.altlang.dap.lldbkit.LldbCommands
import com.android.altlang.lldb.LldbDefaultsConfigFactory
import java.nio.file.Path

/**
 * Rewrites DAP launch-request arguments for a native unit-test debug launch on a device.
 *
 * [applyDeviceInvocation] drops any `program` key, sets the device CWD/env/args, removes
 * `target create` from `initCommands`, and rebuilds `launchCommands` from
 * [LldbDefaultsConfigFactory.createDeviceLaunchCommands], keeping only custom launch
 * commands that are neither synthesized nor already generated.
 */
internal object NativeTestLaunchArgs {
  /**
   * Appends [programArgs] to the `args` entry of the launch arguments.
   */
  fun appendProgramArgs(args: MutableMap<String, Any?>, programArgs: List<String>) {
    if (programArgs.isEmpty()) return
    args[LldbDap.Keys.ARGS.name] = strings(args[LldbDap.Keys.ARGS.name]) + programArgs
  }

  /**
   * Configures `args` for launching [remoteProgram] on the device with [symbols] as the
   * local symbol file.
   *
   * Linker stops are bypassed when no explicit `initCommands` were given or when they
   * already map the linkers to `/dev/null` via `target.object-map`. In that case module
   * search paths added by `preRunCommands` are moved into the generated launch commands
   * and `target.object-map` settings are removed from `postRunCommands`.
   */
  fun applyDeviceInvocation(
    args: MutableMap<String, Any?>,
    symbols: Path,
    remoteProgram: String,
    workingDirectory: String,
    environment: Map<String, String>,
    invocationArgs: List<String>?,
    programArgs: List<String>,
    execSearchPaths: List<Path> = emptyList(),
    moduleSearchPaths: List<Pair<String, Path>> = emptyList(),
  ) {
    // Enum `name` is the constant's upper-case identifier, so the lower-case `program` key is
    // removed as well.
    args.remove(LldbDap.Keys.PROGRAM.name); args.remove("program")
    args[LldbDap.Keys.CWD.name] = workingDirectory
    // Map `+` lets the right side win, so entries in `environment` override same-named existing
    // env entries.
    val finalEnv = stringMap(args[LldbDap.Keys.ENV.name]) + environment
    args[LldbDap.Keys.ENV.name] = finalEnv
    // A non-null `invocationArgs` replaces the existing args; `programArgs` are then appended
    // either way, e.g. existing ["--a"], null invocation, programArgs ["--b"] gives ["--a",
    // "--b"].
    if (invocationArgs != null) {
      args[LldbDap.Keys.ARGS.name] = invocationArgs
    }
    appendProgramArgs(args, programArgs)
    // Read back after appending so the generated launch commands see the same args as the DAP
    // `args` entry.
    val finalArgs = strings(args[LldbDap.Keys.ARGS.name])

    // Key presence is checked before filtering, so an explicit empty list still counts as explicit
    // and disables the bypass.
    val hasExplicitInitCommands = args.containsKey(LldbDap.Keys.INIT_COMMANDS.name)
    val initCommands = strings(args[LldbDap.Keys.INIT_COMMANDS.name])
      .filterNot { LldbCommands.recognize(it) is LldbCommand.TargetCreate }
    args[LldbDap.Keys.INIT_COMMANDS.name] = initCommands
    // This is an exact string match; the same mapping spelled with other spacing or order does not
    // enable the bypass.
    val bypassLinkerStops = !hasExplicitInitCommands ||
      initCommands.contains("settings set target.object-map \"/system/bin/linker64\" \"/dev/null\" \"/apex/com.android.runtime/bin/linker64\" \"/dev/null\" \"/system/bin/linker\" \"/dev/null\" \"/apex/com.android.runtime/bin/linker\" \"/dev/null\"")

    val preRunCommands = strings(args[LldbDap.Keys.PRE_RUN_COMMANDS.name])
    val extractedSearchPaths = mutableListOf<Pair<String, Path>>()
    val remainingPreRun = if (bypassLinkerStops) {
      // Module search paths added before run are collected and passed to the launch commands instead.
      preRunCommands.filter { command ->
        val add = LldbCommands.recognize(command) as? LldbCommand.TargetModulesSearchPathsAdd
        if (add != null) {
          for ((from, to) in add.pairs) {
            // One search-paths-add command can carry several pairs; all of them are kept in order.
            extractedSearchPaths.add(from to Path.of(to))
          }
          false
        } else {
          true
        }
      }
    } else {
      (preRunCommands + LldbCommands.moduleSearchPaths(moduleSearchPaths)).distinct()
    }
    // An empty list is removed rather than written, so no empty `preRunCommands` entry is left
    // behind.
    if (remainingPreRun.isNotEmpty()) {
      args[LldbDap.Keys.PRE_RUN_COMMANDS.name] = remainingPreRun
    } else {
      args.remove(LldbDap.Keys.PRE_RUN_COMMANDS.name)
    }

    if (bypassLinkerStops && args.containsKey(LldbDap.Keys.POST_RUN_COMMANDS.name)) {
      val remainingPostRun = strings(args[LldbDap.Keys.POST_RUN_COMMANDS.name])
        .filterNot { (LldbCommands.recognize(it) as? LldbCommand.Setting)?.name == "target.object-map" }
      if (remainingPostRun.isNotEmpty()) {
        args[LldbDap.Keys.POST_RUN_COMMANDS.name] = remainingPostRun
      } else {
        args.remove(LldbDap.Keys.POST_RUN_COMMANDS.name)
      }
    }

    // `distinct` keeps first occurrences, so caller paths come before extracted ones; without the
    // bypass they were already put into `preRunCommands`.
    val effectiveModuleSearchPaths = if (bypassLinkerStops) (moduleSearchPaths + extractedSearchPaths).distinct() else emptyList()
    val existingLaunchCommands = strings(args[LldbDap.Keys.LAUNCH_COMMANDS.name])
    // Defaults to true when the key is absent or not a Boolean.
    val disableAslr = args[LldbDap.Keys.DISABLE_ASLR.name] as? Boolean ?: true
    val generatedLaunchCommands = LldbDefaultsConfigFactory.createDeviceLaunchCommands(
      remoteProgram,
      symbols,
      workingDirectory,
      effectiveModuleSearchPaths,
      execSearchPaths,
      disableAslr,
      finalEnv,
      finalArgs,
      bypassLinkerStops,
    )
    // Custom commands keep their order and follow the generated ones; copies of generated commands
    // are dropped.
    val customLaunchCommands = existingLaunchCommands
      .filterNot { command ->
        isSynthesizedLaunchCommand(command, bypassLinkerStops) || command in generatedLaunchCommands
      }
    args[LldbDap.Keys.LAUNCH_COMMANDS.name] = generatedLaunchCommands + customLaunchCommands
  }

  private fun isSynthesizedLaunchCommand(command: String, bypassLinkerStops: Boolean): Boolean {
    return when (val recognized = LldbCommands.recognize(command)) {
      is LldbCommand.TargetCreate, is LldbCommand.ProcessLaunch -> {
        true
      }
      is LldbCommand.Setting -> {
        // Only launch-time setup keys are stripped; the object map only when linker stops are bypassed.
        recognized.name in SYNTHESIZED_LAUNCH_SETTINGS ||
          (bypassLinkerStops && recognized.name == "target.object-map")
      }
      else -> {
        false
      }
    }
  }

  private val SYNTHESIZED_LAUNCH_SETTINGS = setOf(
    "target.exec-search-paths",
    "target.disable-aslr",
    "target.env-vars",
    "target.run-args",
  )

  /**
   * Any value that is not a list or array yields an empty list; null elements become "null".
   */
  private fun strings(value: Any?): List<String> = when (value) {
    is Iterable<*> -> value.map { it.toString() }
    is Array<*> -> value.map { it.toString() }
    else -> emptyList()
  }

  /**
   * Non-map values yield an empty map; null keys or values become "null".
   */
  private fun stringMap(value: Any?): Map<String, String> =
    (value as? Map<*, *>)?.entries?.associate { (key, entryValue) -> key.toString() to entryValue.toString() } ?: emptyMap()
}
