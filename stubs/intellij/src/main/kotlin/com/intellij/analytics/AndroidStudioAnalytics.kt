// Stand-in for the IntelliJ Platform's com.intellij.analytics.AndroidStudioAnalytics: no usage data is sent.
package com.intellij.analytics

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
class AndroidStudioAnalytics {
  /** Nothing to start: the stand-in publishes no usage data. */
  fun initializeAndroidStudioUsageTrackerAndPublisher() {}

  companion object {
    @JvmStatic fun getInstance(): AndroidStudioAnalytics = service()
  }
}
