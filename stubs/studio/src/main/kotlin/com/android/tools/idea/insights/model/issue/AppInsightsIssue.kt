// Stand-in for the IDE's com.android.tools.idea.insights.model.issue.AppInsightsIssue: a crash issue from an insights
// source (e.g. Crashlytics, Android Vitals).
package com.android.tools.idea.insights.model.issue

data class AppInsightsIssue(val source: Source, val issueDetails: IssueDetails) {
  data class Source(val displayName: String)

  data class IssueDetails(val title: String)
}
