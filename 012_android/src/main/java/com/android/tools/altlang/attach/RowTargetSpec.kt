package com.android.tools.altlang.attach

import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapTargetId

/**
 * Describes how to resolve a process-table row to a DAP target.
 *
 * [KnownTarget] carries an already-resolved id+displayName.
 *
 * [Identify] carries a [DapIdentifyQuery] used to identify the target.
 */
sealed interface RowTargetSpec {
  /** A specific target already known for the row. */
  data class KnownTarget(
    val targetId: DapTargetId,
    val displayName: String,
  ) : RowTargetSpec

  /** A row whose target is to be identified using [query]. */
  data class Identify(val query: DapIdentifyQuery) : RowTargetSpec
}
