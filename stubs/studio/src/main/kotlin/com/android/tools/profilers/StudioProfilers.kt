// Stand-in for the profiler's com.android.tools.profilers.StudioProfilers: the devices it sees and their processes.
package com.android.tools.profilers

import com.android.tools.profiler.proto.Common

class StudioProfilers {
  val devices: MutableList<Common.Device> = mutableListOf()

  val deviceProcessMap: MutableMap<Common.Device, List<Common.Process>> = mutableMapOf()
}
