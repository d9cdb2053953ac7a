// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.AppInsightsProjectLevelController: what an
// insights tab is driven by (a marker here).
package com.android.tools.idea.insights

interface AppInsightsProjectLevelController
