// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlGeolocationEvent: a model's geo-lock check,
// whether it succeeded and the gRPC code of a failure (null when none), with a builder in the protobuf style.
package com.google.wireless.android.sdk.stats

data class SmlGeolocationEvent(val modelId: String, val checkSuccessful: Boolean, val grpcErrorResponseCode: Int?) {
  class Builder {
    private var modelId = ""
    var checkSuccessful = false
    var grpcErrorResponseCode: Int? = null

    fun setModelId(value: String) = apply { modelId = value }
    fun build() = SmlGeolocationEvent(modelId, checkSuccessful, grpcErrorResponseCode)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
