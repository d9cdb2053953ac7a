// Stand-in for the IDE's com.android.tools.idea.stats.AndroidStudioUsageTracker: product and machine details for usage events.
package com.android.tools.idea.stats

import com.google.wireless.android.sdk.stats.MachineDetails
import com.google.wireless.android.sdk.stats.ProductDetails
import java.io.File

object AndroidStudioUsageTracker {
  @JvmStatic fun getProductDetails() = ProductDetails("studio-standin", "1.0-SNAPSHOT")

  @JvmStatic
  fun getMachineDetails(homePath: File) =
    MachineDetails(Runtime.getRuntime().availableProcessors(), homePath.totalSpace / (1024 * 1024))
}
