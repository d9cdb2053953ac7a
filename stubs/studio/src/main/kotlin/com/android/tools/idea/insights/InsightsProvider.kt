// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.InsightsProvider: a source of insights,
// shown as one tab of the App Quality Insights window.
package com.android.tools.idea.insights

interface InsightsProvider {
  val displayName: String
}
