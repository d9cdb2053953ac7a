package com.android.studio.ml.bot.configuration

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.intellij.openapi.project.Project

/** The host's question whether a project's code may go to the model, answered by the assistant's settings. */
class StudioBotContextSharingSettings : ContextSharingSettingsProvider {
  override fun isContextSharingEnabled(project: Project): Boolean =
    StudioBotAppSettings.getInstance().isContextSharingEnabled(project)
}
