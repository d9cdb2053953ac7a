// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlResponseMetadata: the trace id and the
// server experiments of a model response, with a builder in the protobuf style (nothing is sent anywhere).
package com.google.wireless.android.sdk.stats

data class SmlResponseMetadata(val rpcGlobalId: Long, val serverExperimentIds: List<Int>) {
  class Builder {
    private var rpcGlobalId = 0L
    private val serverExperimentIds = mutableListOf<Int>()

    fun setRpcGlobalId(value: Long) = apply { rpcGlobalId = value }
    fun addAllServerExperimentIds(values: Iterable<Int>) = apply { serverExperimentIds += values }
    fun build() = SmlResponseMetadata(rpcGlobalId, serverExperimentIds.toList())
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
