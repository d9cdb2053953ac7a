// Stand-in for the IDE's com.android.tools.idea.streaming.emulator.EmulatorId: names a running emulator and its gRPC port.
package com.android.tools.idea.streaming.emulator

data class EmulatorId(
  val grpcPort: Int,
  val avdName: String,
  val serialNumber: String = "emulator-${grpcPort - 3000}",
  val grpcHost: String = "127.0.0.1",
)
