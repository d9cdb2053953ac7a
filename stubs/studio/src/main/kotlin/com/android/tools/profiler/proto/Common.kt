// Stand-in for the profiler's messages com.android.tools.profiler.proto.Common: a device and a process.
package com.android.tools.profiler.proto

object Common {
  data class Device(val deviceId: Long, val serial: String, val manufacturer: String, val model: String)

  data class Process(val pid: Int, val name: String, val startTimestampNs: Long)
}
