// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.simple.SimpleDiffChange: one change a SimpleDiffViewer
// shows; it is no longer valid once it was taken into the other side.
package com.intellij.diff.tools.simple

import com.intellij.diff.fragments.LineFragment

class SimpleDiffChange(val fragment: LineFragment) {
  var isSkipped: Boolean = false

  var isValid: Boolean = true
    internal set
}
