// Stand-in for the IntelliJ Platform's com.intellij.build.BuildDescriptor: a build's id, title, folder and start time.
package com.intellij.build

interface BuildDescriptor {
  val id: Any
  val title: String
  val workingDir: String
  val startTime: Long
}
