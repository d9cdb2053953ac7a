// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.AppInsightsConfigurationManager: tells an
// insights tab the state of its set-up.
package com.android.tools.idea.insights

import kotlinx.coroutines.flow.Flow

interface AppInsightsConfigurationManager {
  val configuration: Flow<AppInsightsModel>
}
