// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.AppInsightsTabProvider: the extension
// (com.android.tools.idea.insights.ui.appInsightsTabProvider) that fills one tab of the App Quality Insights window.
package com.android.tools.idea.insights.ui

import com.android.tools.idea.insights.AppInsightsConfigurationManager
import com.android.tools.idea.insights.InsightsProvider
import com.intellij.openapi.project.Project
import javax.swing.Icon
import kotlinx.coroutines.flow.Flow

interface AppInsightsTabProvider {
  val insightsProvider: InsightsProvider
  val icon: Icon

  fun populateTab(project: Project, tabPanel: AppInsightsTabPanel, activeTabFlow: Flow<Boolean>)

  fun getConfigurationManager(project: Project): AppInsightsConfigurationManager

  fun isApplicable(): Boolean
}
