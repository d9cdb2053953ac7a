// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowId: the ids of the platform's tool windows.
package com.intellij.openapi.wm

object ToolWindowId {
  const val DEBUG = "Debug"
  const val RUN = "Run"
}
