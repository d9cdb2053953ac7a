// Stand-in for the IntelliJ Platform's com.intellij.build.events.FailureResult: a failed end, with its failures.
package com.intellij.build.events

interface FailureResult : EventResult {
  val failures: List<Failure>
}
