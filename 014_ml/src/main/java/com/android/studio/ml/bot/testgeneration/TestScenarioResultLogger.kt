/*
 * Holds the counts from a scenario run. Each time it is invoked as a no-argument callback, it logs
 * one result event for an existing file with edit distance zero.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.StudioTestScenarioEvent

internal class TestScenarioResultLogger(
  val totalMisformatedCount: Int,
  val totalAnswerCount: Int,
) : () -> Unit {
  override fun invoke() {
    MetricsReporter.getInstance()
      .logTestScenarioEvent(
        StudioTestScenarioEvent.TestScenarioResult(
          wrongResponseCount = totalMisformatedCount,
          type = StudioTestScenarioEvent.GenerationType.EXISTING_FILE,
          scenariosCount = totalAnswerCount,
          editDistanceAccepted = 0,
        )
      )
  }
}
