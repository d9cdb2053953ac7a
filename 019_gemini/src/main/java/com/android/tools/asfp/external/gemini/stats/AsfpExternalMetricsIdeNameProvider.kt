package com.android.tools.asfp.external.gemini.stats

import com.google.tools.intellij.aiplugin.analytics.MetricsIdeNameProvider

/**
 * Provides the IDE name reported with Gemini analytics metrics.
 */
internal class AsfpExternalMetricsIdeNameProvider : MetricsIdeNameProvider {
  /**
   * Fixed identifier, so every metrics report carries the same IDE name.
   */
  private val ideName = "ANDROID_STUDIO_FOR_PLATFORM"

  override fun getIdeName(): String = ideName
}
