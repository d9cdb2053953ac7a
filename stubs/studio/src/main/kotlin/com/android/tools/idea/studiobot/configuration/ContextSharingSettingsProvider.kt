// Stand-in for the IDE's LLM API ContextSharingSettingsProvider: whether the user lets project code be sent to the
// model. The answer comes from the application service registered under this interface (the plug-in's settings);
// with none registered, sharing is not allowed.
package com.android.tools.idea.studiobot.configuration

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface ContextSharingSettingsProvider {
  fun isContextSharingEnabled(project: Project): Boolean

  companion object {
    fun isContextSharingAllowed(project: Project): Boolean =
      runCatching { ApplicationManager.getApplication().getService(ContextSharingSettingsProvider::class.java) }.getOrNull()
        ?.isContextSharingEnabled(project) ?: false
  }
}
