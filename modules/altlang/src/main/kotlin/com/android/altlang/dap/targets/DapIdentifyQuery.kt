package com.android.altlang.dap.targets

import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.symbols.DapImageRef

/**
 * Which target a running process ([ref]) or a native image ([imageRef], loaded in [loadedInProcess]) belongs to,
 * among [kinds] (null: any); [launchContext] is the launch that started the process, when the IDE started it.
 */
data class DapIdentifyQuery(
  val ref: DapProcessRef? = null,
  val imageRef: DapImageRef? = null,
  val loadedInProcess: DapProcessRef? = null,
  val kinds: Set<DapTargetKind>? = null,
  val launchContext: Any? = null,
) {
  val process: DapProcessRef?
    get() = ref ?: loadedInProcess

  val image: DapImageRef?
    get() = imageRef
}
