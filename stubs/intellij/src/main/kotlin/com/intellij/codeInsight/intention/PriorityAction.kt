// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.intention.PriorityAction: where an intention sorts in
// the list of quick actions.
package com.intellij.codeInsight.intention

interface PriorityAction {
  enum class Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }

  fun getPriority(): Priority
}
