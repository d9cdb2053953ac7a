// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.TimestampState.
package com.android.tools.idea.insights.ui

enum class TimestampState { ONLINE, OFFLINE, UNAVAILABLE }
