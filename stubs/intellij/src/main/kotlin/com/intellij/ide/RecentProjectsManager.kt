// Stand-in for the IntelliJ Platform's com.intellij.ide.RecentProjectsManager: remembers where the last project was
// created (kept in the application's properties).
package com.intellij.ide

import com.intellij.ide.util.PropertiesComponent

class RecentProjectsManager private constructor() {
  var lastProjectCreationLocation: String?
    get() = PropertiesComponent.getInstance().getValue(LAST_LOCATION)
    set(value) = PropertiesComponent.getInstance().setValue(LAST_LOCATION, value)

  companion object {
    private const val LAST_LOCATION = "recentProjects.lastProjectCreationLocation"
    private val instance = RecentProjectsManager()

    @JvmStatic fun getInstance(): RecentProjectsManager = instance
  }
}
