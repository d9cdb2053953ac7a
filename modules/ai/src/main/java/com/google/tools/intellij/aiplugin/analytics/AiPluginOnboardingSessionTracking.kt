package com.google.tools.intellij.aiplugin.analytics

import com.google.common.base.Stopwatch
import com.intellij.openapi.components.Service

/** Times the current onboarding session, from the last tier check that started one. */
@Service
class AiPluginOnboardingSessionTracking {
  @Volatile private var stopwatch: Stopwatch? = null

  fun startNewStopwatch() {
    stopwatch = Stopwatch.createStarted()
  }
}
