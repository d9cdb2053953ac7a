// Stand-in for the IntelliJ Platform's com.intellij.build.events.Failure: one reason a build failed, and where.
package com.intellij.build.events

import com.intellij.pom.Navigatable

interface Failure {
  val message: String?
  val navigatable: Navigatable?
}
