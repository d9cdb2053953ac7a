// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.ModificationTracker: a count that grows with each
// change of what it tracks.
package com.intellij.openapi.util

interface ModificationTracker {
  val modificationCount: Long
}
