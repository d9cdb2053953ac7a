// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbService: whether the IDE is indexing (then
// index-based features wait). This host keeps no indexes to build, so it is never in dumb mode.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic

class DumbService private constructor() {
  /** Told when indexing starts and ends (project listeners on DUMB_MODE). */
  interface DumbModeListener {
    fun enteredDumbMode() {}

    fun exitDumbMode() {}
  }

  /** Never dumb here. */
  val isDumb: Boolean
    get() = false

  /** Returns at once: this host is always in smart mode. */
  fun waitForSmartMode() {}

  companion object {
    private val instance = DumbService()

    @JvmStatic fun getInstance(project: Project): DumbService = instance

    @JvmField val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)

    @JvmStatic fun isDumb(project: Project): Boolean = false
  }
}
