package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.targets.DapTargetMatch

/**
 * A resolved target plus the languages it speaks.
 *
 * [isNative] holds when the match is more than merely possible and the target speaks C/C++.
 */
data class ProcessIdentity(val match: DapTargetMatch, val languageIds: Set<String>) {
  /**
   * A POSSIBLE match never counts as native, even when the target speaks cpp.
   */
  val isNative: Boolean
    get() = match.confidence != DapTargetMatch.Confidence.POSSIBLE && CPP_LANGUAGE_ID in languageIds
}
