// Stand-in for the IDE's com.android.tools.idea.execution.common.stats.RunStats: the facts of one start, for
// the IDE's usage statistics (which this host does not send).
package com.android.tools.idea.execution.common.stats

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.util.Key

class RunStats private constructor() {
  var packageName: String? = null
    private set

  fun setPackage(packageName: String) {
    this.packageName = packageName
  }

  companion object {
    private val KEY = Key.create<RunStats>("RunStats")

    @JvmStatic
    fun from(environment: ExecutionEnvironment): RunStats =
      environment.getUserData(KEY) ?: RunStats().also { environment.putUserData(KEY, it) }
  }
}
