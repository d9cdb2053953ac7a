// Stand-in for the usage-statistics message com.google.wireless.android.sdk.stats.MachineDetails.
package com.google.wireless.android.sdk.stats

data class MachineDetails(val availableProcessors: Int, val totalDiskMb: Long)
