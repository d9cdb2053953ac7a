package com.android.altlang.dap.targets

/** A search for targets whose name starts with [text], of [kinds] (null: any), at most [limit]. */
data class DapTargetQuery(val text: String?, val kinds: Set<DapTargetKind>? = null, val limit: Int = 50)
