package com.android.altlang.dap.targets

/** A chosen debug target and its chosen axis values (e.g. "abi" to "arm64-v8a"). */
data class DapTargetSelection(val targetId: DapTargetId, val axisValues: Map<String, String> = emptyMap())
