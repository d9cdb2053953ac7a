// Stand-in for the profiler's messages com.android.tools.profiler.proto.Transport: the time request and its answer.
package com.android.tools.profiler.proto

object Transport {
  class TimeRequest private constructor(val streamId: Long) {
    class Builder {
      private var streamId = 0L
      fun setStreamId(value: Long) = apply { streamId = value }
      fun build() = TimeRequest(streamId)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class TimeResponse(val timestampNs: Long)
}
