// Stand-in for the IntelliJ Platform's com.intellij.history.LocalHistory. This host keeps no file history: actions
// are named and finished, and nothing is recorded.
package com.intellij.history

class LocalHistory private constructor() {
  fun startAction(name: String?, activityId: ActivityId?): LocalHistoryAction =
    object : LocalHistoryAction {
      override fun finish() {}
    }

  companion object {
    private val instance = LocalHistory()

    @JvmStatic
    fun getInstance(): LocalHistory = instance
  }
}
