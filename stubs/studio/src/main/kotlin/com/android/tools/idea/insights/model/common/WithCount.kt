// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.model.common.WithCount: a value and how
// many items have it.
package com.android.tools.idea.insights.model.common

data class WithCount<T>(val count: Long, val value: T)
