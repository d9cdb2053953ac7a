package com.android.altlang.lldb

import com.android.sdklib.devices.Abi
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** Puts an [LldbDebugConfig] into lldb-dap's request arguments (`initCommands`, `preRunCommands`, `sourceMap`, ...). */
object LldbDapConfigAdapter {
  /**
   * The request arguments of [config] at [runtime]. The platform is selected and, with a socket URL, connected in
   * `initCommands`; the debug dylibs folder is searched for symbols with the debug-file search paths. With
   * [includeEmpty], empty command lists are kept, so an editor shows every phase.
   */
  fun toDapLaunchArgs(config: LldbDebugConfig, runtime: LldbRuntimeContext, includeEmpty: Boolean): MutableMap<String, Any?> {
    val init = buildList {
      addAll(config.initCommands)
      config.platform?.let { platform ->
        add("platform select $platform")
        runtime.socketUrl?.let { add("platform connect $it") }
        runtime.platformWorkingDirectory?.let { add("platform settings -w $it") }
      }
      val debugFileSearchPaths = (config.debugFileSearchPaths + listOfNotNull(config.debugDylibsDir)).distinct()
      if (debugFileSearchPaths.isNotEmpty()) {
        add("settings append target.debug-file-search-paths ${debugFileSearchPaths.joinToString(" ") { quote(it) }}")
      }
      if (config.execSearchPaths.isNotEmpty()) {
        add("settings append target.exec-search-paths ${config.execSearchPaths.joinToString(" ") { quote(it) }}")
      }
      config.rustVisualizerPaths.forEach { add("command script import ${quote(it)}") }
    }
    val args = LinkedHashMap<String, Any?>()
    fun putList(key: String, value: List<String>) {
      if (value.isNotEmpty() || includeEmpty) args[key] = value
    }
    putList("initCommands", init)
    putList("preRunCommands", config.preRunCommands)
    putList("postRunCommands", config.postRunCommands)
    if (config.sourceMap.isNotEmpty()) args["sourceMap"] = config.sourceMap.map { (from, to) -> listOf(from, to) }
    return args
  }

  /** The attach arguments for an app process on a device of [abi] at [apiLevel]. */
  fun createDeviceAttachDapArgs(
    project: Project?,
    abi: Abi?,
    apiLevel: Int?,
    includeDefaults: Boolean,
    debugFileSearchPaths: List<Path>,
    execSearchPaths: List<Path>,
    environment: Map<String, String>,
    debugDylibsDir: Path?,
    sourceMap: Map<String, String>,
    postRunCommands: List<String>,
    rustVisualizerPaths: List<Path>,
    includeEmpty: Boolean,
  ): MutableMap<String, Any?> {
    val defaults = LldbDefaultsConfigFactory.createDeviceAttachDefaults(includeDefaults, includeSymbolPaths = false)
    val config = defaults.copy(
      initCommands = defaults.initCommands + listOfNotNull(abi?.let { "settings set target.default-arch ${toDapArch(it)}" }),
      debugFileSearchPaths = debugFileSearchPaths,
      execSearchPaths = execSearchPaths,
      sourceMap = sourceMap,
      debugDylibsDir = debugDylibsDir,
      postRunCommands = postRunCommands,
      rustVisualizerPaths = rustVisualizerPaths,
    )
    return toDapLaunchArgs(config, LldbRuntimeContext(project, null, null), includeEmpty).apply {
      if (environment.isNotEmpty()) put("env", environment.map { (k, v) -> "$k=$v" })
    }
  }

  private fun quote(path: Path) = "'$path'"
}
