// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.model.common.GroupAware: a value that
// belongs to a group of a drop-down tree; Empty for values in no group.
package com.android.tools.idea.insights.model.common

interface GroupAware<T> {
  val groupingKey: T

  object Empty : GroupAware<Empty> {
    override val groupingKey = this
  }
}
