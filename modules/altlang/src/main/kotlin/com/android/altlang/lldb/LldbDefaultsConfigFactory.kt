package com.android.altlang.lldb

import com.android.sdklib.devices.Abi
import java.nio.file.Path

/** The default LLDB setups of each kind of session. */
object LldbDefaultsConfigFactory {
  /** Settings that every session starts with: no inherited environment, and C++ standard library formatters. */
  private val DEFAULT_INIT_COMMANDS = listOf(
    "settings set target.inherit-env false",
    "settings set target.process.thread.step-avoid-regexp ^std::",
  )

  /** Attaching to an app process on a device, through lldb-server on the device (`remote-android`). */
  fun createDeviceAttachDefaults(includeDefaults: Boolean, includeSymbolPaths: Boolean): LldbDebugConfig =
    LldbDebugConfig(
      platform = "remote-android",
      initCommands = if (includeDefaults) DEFAULT_INIT_COMMANDS else emptyList(),
      preRunCommands = if (includeSymbolPaths) listOf("settings append target.exec-search-paths") else emptyList(),
    )

  /** Starting a program on this machine. */
  fun createHostLaunchDefaults(sourceMap: Map<String, String> = emptyMap(), rustVisualizerPaths: List<Path> = emptyList()): LldbDebugConfig =
    LldbDebugConfig(initCommands = DEFAULT_INIT_COMMANDS, sourceMap = sourceMap, rustVisualizerPaths = rustVisualizerPaths)

  /** Starting a program on a device of [abi]. */
  fun createDeviceLaunchDefaults(
    abi: Abi? = null,
    debugFileSearchPaths: List<Path> = emptyList(),
    execSearchPaths: List<Path> = emptyList(),
    sourceMap: Map<String, String> = emptyMap(),
    debugDylibsDir: Path? = null,
    rustVisualizerPaths: List<Path> = emptyList(),
  ): LldbDebugConfig = LldbDebugConfig(
    platform = "remote-android",
    initCommands = DEFAULT_INIT_COMMANDS + listOfNotNull(abi?.let { "settings set target.default-arch ${toDapArch(it)}" }),
    debugFileSearchPaths = debugFileSearchPaths,
    execSearchPaths = execSearchPaths,
    sourceMap = sourceMap,
    debugDylibsDir = debugDylibsDir,
    rustVisualizerPaths = rustVisualizerPaths,
  )

  /**
   * The launch commands that start [remoteProgram] on the connected device, in [workingDirectory], with [env] and
   * [args]: its target made from the local [symbols] file, the device path prefixes of [moduleSearchPaths] mapped to
   * their local folders, the [execSearchPaths], ASLR as [disableAslr] says, and, when [bypassLinkerStops], no stops at
   * the dynamic linker's library events.
   */
  fun createDeviceLaunchCommands(
    remoteProgram: String,
    symbols: Path,
    workingDirectory: String,
    moduleSearchPaths: List<Pair<String, Path>>,
    execSearchPaths: List<Path>,
    disableAslr: Boolean,
    env: Map<String, String>,
    args: List<String>,
    bypassLinkerStops: Boolean,
  ): List<String> = buildList {
    val quote = com.android.altlang.dap.lldbkit.LldbCommandLine::quote
    add("target create --remote-file ${quote(remoteProgram)} ${quote(symbols.toString())}")
    addAll(com.android.altlang.dap.lldbkit.LldbCommands.moduleSearchPaths(moduleSearchPaths))
    if (execSearchPaths.isNotEmpty()) add("settings append target.exec-search-paths " + execSearchPaths.joinToString(" ") { quote(it.toString()) })
    add("settings set target.disable-aslr $disableAslr")
    if (env.isNotEmpty()) add("settings set target.env-vars " + env.entries.joinToString(" ") { quote("${it.key}=${it.value}") })
    if (args.isNotEmpty()) add("settings set target.run-args " + args.joinToString(" ") { quote(it) })
    if (bypassLinkerStops) add("settings set target.process.stop-on-sharedlibrary-events false")
    add("process launch --working-dir ${quote(workingDirectory)}")
  }
}
