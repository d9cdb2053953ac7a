// Stand-in for the IntelliJ Platform's com.intellij.compiler.options.CompileStepBeforeRun: its "Build" step.
package com.intellij.compiler.options

import com.intellij.execution.BeforeRunTask

object CompileStepBeforeRun {
  class MakeBeforeRunTask : BeforeRunTask<MakeBeforeRunTask>()
}
