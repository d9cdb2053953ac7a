// Stand-in for the Android tools' com.android.tools.analytics.CommonMetricsData: details of the running JVM.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.JvmDetails

object CommonMetricsData {
  @JvmStatic
  fun getJvmDetails() =
    JvmDetails(System.getProperty("java.vm.name"), System.getProperty("java.version"), System.getProperty("java.vendor"))
}
