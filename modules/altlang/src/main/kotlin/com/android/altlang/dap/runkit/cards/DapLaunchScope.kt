package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.core.adapter.DapAttachTargetKind
import com.android.altlang.dap.core.session.DapRequestKind

/**
 * One way of starting a session: a launch, or an attach naming its target by [attachTargetKind]. [entries] are the
 * template entries the scope writes; [isDefault] marks the scope a new template starts with.
 */
data class DapLaunchScope(
  val id: String,
  val title: String,
  val description: String,
  val isDefault: Boolean = true,
  val entries: LinkedHashMap<String, Any?> = linkedMapOf(),
  val requestKind: DapRequestKind = DapRequestKind.LAUNCH,
  val attachTargetKind: DapAttachTargetKind? = null,
)
