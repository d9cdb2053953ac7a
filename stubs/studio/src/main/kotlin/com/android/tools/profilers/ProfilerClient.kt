// Stand-in for the profiler's com.android.tools.profilers.ProfilerClient: its transport client answers the current time
// of the stream's device, in nanoseconds since the epoch: the device stand-in runs on this machine and has its clock.
package com.android.tools.profilers

import com.android.tools.profiler.proto.Transport

class ProfilerClient(val channelName: String) {
  val transportClient = TransportClient()

  class TransportClient {
    fun getCurrentTime(request: Transport.TimeRequest) = Transport.TimeResponse(java.time.Instant.now().let { it.epochSecond * 1_000_000_000 + it.nano })
  }
}
