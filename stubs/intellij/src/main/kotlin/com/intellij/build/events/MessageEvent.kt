// Stand-in for the IntelliJ Platform's com.intellij.build.events.MessageEvent: a warning, error or note of a build.
package com.intellij.build.events

interface MessageEvent : BuildEvent {
  val kind: Kind
  val group: String
  val description: String?

  enum class Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }
}
