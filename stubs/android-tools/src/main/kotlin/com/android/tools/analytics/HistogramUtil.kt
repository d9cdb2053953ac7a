// Stand-in for the Android tools' com.android.tools.analytics.HistogramUtil: an HdrHistogram as the analytics message,
// one bin per recorded value range with its number of samples.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.Histogram
import org.HdrHistogram.AbstractHistogram

object HistogramUtil {
  @JvmStatic
  fun toProto(histogram: AbstractHistogram): Histogram =
    Histogram(
      histogram.totalCount,
      histogram.recordedValues().map {
        Histogram.Bin(histogram.lowestEquivalentValue(it.valueIteratedTo), histogram.nextNonEquivalentValue(it.valueIteratedTo), it.countAtValueIteratedTo)
      },
    )
}
