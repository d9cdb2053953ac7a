package com.android.altlang.dap.targets

/** A debug target by the id of the provider that knows it and the provider's own [key] for it. */
data class DapTargetId(val providerId: String, val key: String) {
  override fun toString() = "$providerId:$key"
}
