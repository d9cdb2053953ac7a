// Stand-in for the IntelliJ Platform's com.intellij.build.events.OutputBuildEvent: text a build printed.
package com.intellij.build.events

interface OutputBuildEvent : BuildEvent {
  val isStdOut: Boolean
}
