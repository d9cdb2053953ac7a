/*
 * Implements MetricsIdeNameProvider with one fixed IDE name for analytics metrics.
 */
package com.android.tools.asfp.external.gemini.stats

import com.google.tools.intellij.aiplugin.analytics.MetricsIdeNameProvider

class AsfpExternalMetricsIdeNameProvider : MetricsIdeNameProvider {
  /**
   * Constant, so every instance reports the same name.
   */
  override val ideName: String = "ANDROID_STUDIO_FOR_PLATFORM"
}
