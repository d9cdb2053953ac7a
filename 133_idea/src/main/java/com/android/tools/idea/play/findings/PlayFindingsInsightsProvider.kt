package com.android.tools.idea.play.findings

import com.android.tools.idea.insights.InsightsProvider

/** The Play findings source of app insights. */
object PlayFindingsInsightsProvider : InsightsProvider {
  override val displayName: String = "Play Findings"
}
