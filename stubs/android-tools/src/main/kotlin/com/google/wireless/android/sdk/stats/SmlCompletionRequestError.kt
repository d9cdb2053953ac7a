// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlCompletionRequestError: a failed inline
// completion request, its model and the gRPC code of the failure (null when none), with a builder in the protobuf style.
package com.google.wireless.android.sdk.stats

data class SmlCompletionRequestError(val modelId: String, val grpcErrorResponseCode: Int?) {
  class Builder {
    private var modelId = ""
    var grpcErrorResponseCode: Int? = null

    fun setModelId(value: String) = apply { modelId = value }
    fun build() = SmlCompletionRequestError(modelId, grpcErrorResponseCode)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
