/*
 * Supplies the metrics IDE name as the shared brand's enum name, read once at construction.
 */
package com.android.tools.asfp.stats

import com.google.tools.intellij.aiplugin.analytics.MetricsIdeNameProvider

class AsfpMetricsIdeNameProvider : MetricsIdeNameProvider {
  private val ideName = ideBrand.name
  override fun getIdeName(): String {
    return ideName
  }
}
