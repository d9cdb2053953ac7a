// Stand-in for the IDE's com.android.tools.idea.profilers.PreferredProcessInfo: the device and process to profile.
package com.android.tools.idea.profilers

import com.android.tools.profiler.proto.Common

data class PreferredProcessInfo(
  val deviceName: String,
  val processName: String,
  val processFilter: (Common.Process) -> Boolean,
)
