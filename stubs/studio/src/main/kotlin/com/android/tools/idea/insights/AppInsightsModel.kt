// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.AppInsightsModel: the state of an insights
// source's set-up.
package com.android.tools.idea.insights

sealed class AppInsightsModel {
  object Uninitialized : AppInsightsModel()

  object Unauthenticated : AppInsightsModel()

  object InitializationFailed : AppInsightsModel()

  data class Authenticated(val controller: AppInsightsProjectLevelController) : AppInsightsModel()
}
