package com.android.studio.ml.bot.configuration

import com.intellij.openapi.project.Project

/** Whether [settings] let the chat share [project]'s context (the form 003's context drawer calls). */
fun isContextSharingEnabled(settings: StudioBotAppSettings, project: Project): Boolean =
  settings.isContextSharingEnabled(project)
