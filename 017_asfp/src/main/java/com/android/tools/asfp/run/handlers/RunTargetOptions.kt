package com.android.tools.asfp.run.handlers

import com.intellij.openapi.components.BaseState

/**
 * Persistent store and mediator between the run configuration edit UI and the [RunTarget].
 */
class RunTargetOptions: BaseState() {
  var moduleName by string()
  var className by string()
  var methodName by string()

  /**
   * Sets the options from the given [RunTarget].
   */
  fun set(target: RunTarget) {
    // Nulls are copied too, which clears stored values that the target leaves unset.
    moduleName = target.moduleName
    className = target.className
    methodName = target.methodName
  }

  /**
   * Returns the options as a [RunTarget].
   */
  fun get(): RunTarget {
    // Round-trips with set, so the result equals the target last stored.
    return RunTarget(moduleName, className, methodName)
  }
}
