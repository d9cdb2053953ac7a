// Stand-in for the analytics message com.google.wireless.android.sdk.stats.Histogram: the recorded values' count and
// bins (each bin's start, end and number of samples).
package com.google.wireless.android.sdk.stats

data class Histogram(val totalCount: Long, val bins: List<Bin>) {
  data class Bin(val start: Long, val end: Long, val samples: Long)
}
