// Stand-in for the IntelliJ Platform's com.intellij.execution.runners.ProgramRunner: runs a run profile's state.
package com.intellij.execution.runners

interface ProgramRunner<S> {
  val runnerId: String
}
