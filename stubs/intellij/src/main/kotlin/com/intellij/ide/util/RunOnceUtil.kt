// Stand-in for the IntelliJ Platform's com.intellij.ide.util.RunOnceUtil: runs a task once per installation, noting
// its id in the application's properties.
package com.intellij.ide.util

object RunOnceUtil {
  /** Runs [task] unless a task with [id] ran before; true when it ran now. */
  @JvmStatic
  fun runOnceForApp(id: String, task: () -> Unit): Boolean {
    val key = "RunOnceActivity.$id"
    val properties = PropertiesComponent.getInstance()
    if (properties.getBoolean(key)) return false
    task()
    properties.setValue(key, true)
    return true
  }
}
