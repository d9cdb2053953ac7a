package com.android.altlang.dap.core.adapter

import com.intellij.openapi.extensions.ExtensionPointName

/** One debug adapter program: how to start it, and the request arguments it needs for a target. */
interface DapAdapterDescriptor {
  /** The adapter id sent in `initialize`, and the key of its launch arguments. */
  val id: String

  val displayName: String

  /** The ids of the languages it debugs. */
  val languageIds: Set<String>

  /** The prompt of the adapter's command console. */
  val consolePrompt: String
    get() = "($id) "

  /** The request arguments' dialect: which adapter's argument names they use. */
  val requestDialect: String
    get() = id

  /**
   * Finds the symbols of native images as this adapter would with the request arguments [launchArgs] on [platform];
   * null when the adapter's lookup cannot be repeated here.
   */
  fun symbolResolver(
    launchArgs: Map<String, Any?>,
    platform: DapExecutionPlatform,
    environment: Map<String, String>,
  ): com.android.altlang.dap.core.symbols.DapSymbolResolver? = null

  /** The command line that starts the adapter speaking DAP on its standard streams. */
  fun adapterCommand(): List<String>

  /** Environment variables the adapter is started with, besides the IDE's own. */
  fun adapterEnvironment(): Map<String, String> = emptyMap()

  /** The adapter's messages beyond the protocol that the session's connection takes. */
  fun protocolExtensions(): List<DapProtocolExtension> = emptyList()

  /** Completes the request arguments [args] for [target]'s platform, e.g. with how to reach a device's debug server. */
  fun completeForPlatform(target: DapRequestTarget, args: MutableMap<String, Any?>) {}

  /** The arguments every request for [target] carries: the pid to attach to, or the program to start. */
  fun targetRequestArgs(target: DapRequestTarget): Map<String, Any?> = when (target) {
    is DapRequestTarget.ProcessId -> mapOf("pid" to target.pid)
    is DapRequestTarget.Program -> mapOf("program" to target.program)
    is DapRequestTarget.Launch -> mapOf("cwd" to target.cwd, "stopOnEntry" to target.stopOnEntry)
  }

  companion object {
    val EP_NAME: ExtensionPointName<DapAdapterDescriptor> = ExtensionPointName.create("com.android.altlang.dap.adapter")
  }
}
