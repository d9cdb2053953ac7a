// Stand-in for the IDE's com.android.tools.idea.insights.ai.AgentActionContributor: the extension through which an AI
// plug-in offers actions (a title and what it does) on a crash shown in App Quality Insights.
package com.android.tools.idea.insights.ai

import com.android.tools.idea.insights.model.event.Event
import com.android.tools.idea.insights.model.issue.AppInsightsIssue
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface AgentActionContributor {
  fun provideActions(event: Event, issue: AppInsightsIssue, project: Project): List<Pair<String, () -> Unit>>

  companion object {
    val EP_NAME: ExtensionPointName<AgentActionContributor> = ExtensionPointName.create("com.android.tools.idea.insights.ai.agentActionContributor")
  }
}
