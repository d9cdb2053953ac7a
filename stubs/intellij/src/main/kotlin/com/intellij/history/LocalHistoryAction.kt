// Stand-in for the IntelliJ Platform's com.intellij.history.LocalHistoryAction: a group of changes being recorded.
package com.intellij.history

interface LocalHistoryAction {
  fun finish()
}
