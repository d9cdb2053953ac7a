package com.google.tools.intellij.aiplugin.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/** The open project the plug-in's notifications and banners go to (the first open one), or null. */
fun getCurrentProject(): Project? = ProjectManager.getInstance().openProjects.firstOrNull()
