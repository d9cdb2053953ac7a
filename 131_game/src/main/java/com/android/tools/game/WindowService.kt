package com.android.tools.game

import com.intellij.openapi.project.Project

/** A tool that the game tools open in a window of its own. */
interface WindowService {
  fun createWindow(windowId: String, project: Project): CommonWindowWrapper
}
