// Stand-in for the IntelliJ Platform's com.intellij.build.events.BuildEvent: one event of a build, as text.
package com.intellij.build.events

interface BuildEvent {
  val id: Any
  val parentId: Any?
  val eventTime: Long
  val message: String
}
