package com.android.altlang.dap.lldbbuiltin

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.symbols.DapSymbolResolution
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.altlang.dap.core.symbols.DapSymbolStep
import com.android.altlang.dap.lldbkit.LldbSettings
import java.nio.file.Files
import java.nio.file.Path
import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapRequestTarget
import java.io.File

/**
 * LLDB's own DAP adapter, `lldb-dap` (named `lldb-vscode` in older LLDB releases), found on the PATH, or at the
 * path given by the system property `lldb.dap.path`.
 */
class LldbBuiltinAdapterDescriptor : DapAdapterDescriptor {
  override val id: String = "lldb-dap"
  override val displayName: String = "LLDB-DAP"
  override val consolePrompt: String = "(lldb) "
  override val languageIds: Set<String> = setOf("cpp", "rust")

  override fun adapterCommand(): List<String> = listOf(findAdapter() ?: error("lldb-dap was not found on the PATH; install LLDB"))

  /** LLDB's Android platform talks to the adb server at `ANDROID_ADB_SERVER_PORT`: the setting `adb.server.port`, when given. */
  override fun adapterEnvironment(): Map<String, String> =
    System.getProperty("adb.server.port")?.let { mapOf("ANDROID_ADB_SERVER_PORT" to it) }.orEmpty()

  /**
   * A device's debug server is connected to right after the platform is selected (`platform connect`), unless the
   * commands already connect.
   */
  override fun completeForPlatform(target: DapRequestTarget, args: MutableMap<String, Any?>) {
    val server = (target.platform as? DapExecutionPlatform.Device)?.debugServer ?: return
    val init = (args["initCommands"] as? List<*>).orEmpty().map { it.toString() }
    if (init.any { it.trim().startsWith("platform connect") }) return
    val select = init.indexOfFirst { it.trim().startsWith("platform select") }
    args["initCommands"] = init.toMutableList().apply {
      // A device is reached through LLDB's remote-android platform, selected first when the commands select none.
      if (select < 0) add(0, "platform select remote-android")
      add(if (select < 0) 1 else select + 1, "platform connect $server")
    }
  }

  /**
   * Looks for an image's files where LLDB would, in the symbol settings of the request's command lists: symbol files
   * added by name, then each debug-file search path (by build id under `.build-id`, then by file name), then each
   * exec search path (the object file, which may hold its own debug information).
   */
  override fun symbolResolver(
    launchArgs: Map<String, Any?>,
    platform: DapExecutionPlatform,
    environment: Map<String, String>,
  ): DapSymbolResolver {
    val commands = listOf("initCommands", "preRunCommands", "attachCommands", "postRunCommands")
      .flatMap { (launchArgs[it] as? List<*>).orEmpty().filterIsInstance<String>() }
    val settings = LldbSettings.parse(commands)
    return DapSymbolResolver { image ->
      val steps = mutableListOf<DapSymbolStep>()
      fun probe(source: String, candidate: Path): Path? =
        candidate.takeIf { Files.isRegularFile(it) }.also {
          steps += DapSymbolStep.Probed(source, candidate.toString(), if (it != null) "found" else "missing")
        }
      val symbolFile = settings.symbolFiles.map { Path.of(it) }.firstOrNull { it.fileName.toString().startsWith(image.fileName) }
        ?.let { probe("target symbols add", it) }
        ?: settings.debugFileSearchPaths.firstNotNullOfOrNull { dir ->
          image.buildId?.takeIf { it.length > 2 }
            ?.let { probe("target.debug-file-search-paths", Path.of(dir, ".build-id", it.take(2), it.drop(2) + ".debug")) }
            ?: probe("target.debug-file-search-paths", Path.of(dir, image.fileName))
        }
      val objectFile = settings.execSearchPaths.firstNotNullOfOrNull { probe("target.exec-search-paths", Path.of(it, image.fileName)) }
      DapSymbolResolution(objectFile, symbolFile, objectFile != null && hasDebugInfo(objectFile), steps, exact = true, buildId = image.buildId)
    }
  }

  companion object {
    /** Whether the ELF file names a `.debug_info` section (its section names are in the file). */
    private fun hasDebugInfo(file: Path): Boolean =
      runCatching { Files.readAllBytes(file).toString(Charsets.ISO_8859_1).contains(".debug_info") }.getOrDefault(false)

    private val NAMES = listOf("lldb-dap") + (25 downTo 10).map { "lldb-dap-$it" } + "lldb-vscode" + (25 downTo 10).map { "lldb-vscode-$it" }

    /** The adapter program: the `lldb.dap.path` property, else the first known name on the PATH. */
    fun findAdapter(): String? {
      System.getProperty("lldb.dap.path")?.let { return it }
      val dirs = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
      return NAMES.firstNotNullOfOrNull { name -> dirs.map { File(it, name) }.firstOrNull { it.canExecute() }?.path }
    }
  }
}
