package com.android.altlang.dap.targets

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform

/**
 * A selection made ready to debug: where it runs, in which languages, with which adapter and binary, the
 * problems found, and its request arguments ([launchArgs] for every adapter, [adapterLaunchArgs] per adapter id).
 */
data class DapResolvedTarget(
  val selection: DapTargetSelection,
  val platform: DapExecutionPlatform,
  val compatibleProfileIds: Set<String> = emptySet(),
  val preferredAdapterId: String? = null,
  val adapterArtifact: DapArtifact? = null,
  val diagnostics: List<DapDiagnostic> = emptyList(),
  val launchArgs: Map<String, Any?> = emptyMap(),
  val adapterLaunchArgs: Map<String, Map<String, Any?>> = emptyMap(),
) {
  val languageIds: Set<String>
    get() = compatibleProfileIds

  /** The binary the target runs, with its symbols. */
  val artifact: DapArtifact?
    get() = adapterArtifact

  /** The working directory the program is started in, when the target names one. */
  val cwd: String?
    get() = launchArgs["cwd"] as? String

  /** Each adapter's request arguments (its own over the common ones), without empty entries. */
  @Suppress("UNCHECKED_CAST")
  val adapterRequestArgs: Map<String, Map<String, Any>>
    get() = adapterLaunchArgs.keys.associateWith { requestArgsFor(it)!!.filterValues { v -> v != null } as Map<String, Any> }

  /** The request arguments for the adapter [adapterId]: its own arguments over the common ones; null when it has none. */
  fun requestArgsFor(adapterId: String): MutableMap<String, Any?>? {
    val own = adapterLaunchArgs[adapterId] ?: return null
    return LinkedHashMap(launchArgs).apply { putAll(own) }
  }

  fun requestArgsFor(descriptor: DapAdapterDescriptor): MutableMap<String, Any?>? = requestArgsFor(descriptor.id)
}
