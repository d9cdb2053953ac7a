package com.android.altlang.dap.targets

import com.android.altlang.dap.core.session.DapRequestKind

/** A run configuration that debugs a target: which one, by which request, and the user's request arguments. */
interface DapTargetConfiguration {
  /** The target; null when the configuration names none yet. */
  fun getTargetSelection(): DapTargetSelection?

  fun requestKind(): DapRequestKind

  /** The user's launch-JSON arguments, laid over the resolved ones. */
  fun requestTemplate(): Map<String, Any?>
}
