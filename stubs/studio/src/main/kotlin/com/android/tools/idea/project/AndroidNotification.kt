// Stand-in for the IDE's com.android.tools.idea.project.AndroidNotification: keeps each project's fallback window for
// notifications.
package com.android.tools.idea.project

import com.intellij.openapi.project.Project
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap

object AndroidNotification {
  val fallbackDestinations = ConcurrentHashMap<Project, Component>()

  @JvmStatic
  fun setFallbackNotificationDestination(project: Project, component: Component) {
    fallbackDestinations[project] = component
  }
}
