package com.android.altlang.dap.targets

/** A choice a target offers before it runs (e.g. the machine), with its values, or free text when [values] is null. */
data class DapTargetAxis(val id: String, val displayName: String, val values: List<DapAxisValue>?, val defaultValueId: String?)

/** One value of an axis; a disabled one is shown but cannot be picked. */
data class DapAxisValue(val id: String, val displayName: String, val enabled: Boolean = true)
