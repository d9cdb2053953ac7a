// Stand-in for the IntelliJ Platform's com.intellij.build.events.FinishBuildEvent: a build ended, with its result.
package com.intellij.build.events

interface FinishBuildEvent : BuildEvent {
  val result: EventResult
}
