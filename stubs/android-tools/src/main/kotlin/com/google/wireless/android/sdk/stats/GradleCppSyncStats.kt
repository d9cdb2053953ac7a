// Stand-in for the analytics message com.google.wireless.android.sdk.stats.GradleCppSyncStats (usage statistics
// of a C/C++ sync; nothing is sent anywhere).
package com.google.wireless.android.sdk.stats

class GradleCppSyncStats {
  class NativeModuleStats private constructor(
    val cSourceFileCount: Int,
    val cppSourceFileCount: Int,
    val distinctCompilerFlagListsCount: Int,
    val cidrConfigurationCount: Int,
  ) {
    class Builder {
      var cSourceFileCount = 0
      var cppSourceFileCount = 0
      var distinctCompilerFlagListsCount = 0
      var cidrConfigurationCount = 0

      fun build() = NativeModuleStats(cSourceFileCount, cppSourceFileCount, distinctCompilerFlagListsCount, cidrConfigurationCount)
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }
}
