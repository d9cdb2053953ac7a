package com.android.tools.altlang.attach.process

import com.android.altlang.dap.targets.DapTargetId

/**
 * Information about a process, used as part of registering a DAP target for that process.
 *
 * @param targetId The target's ID.
 * @param displayName Friendly name of the target to display, i.e. in IDE component labels.
 */
data class ProcessTargetInfo(val targetId: DapTargetId, val displayName: String)
