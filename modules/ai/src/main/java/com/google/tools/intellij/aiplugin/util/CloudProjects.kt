package com.google.tools.intellij.aiplugin.util

import com.google.tools.intellij.aiplugin.state.GcpProjectSettings

/** The project settings for [projectId] of the user [email]; null for a blank id. */
fun cloudProjectFromProjectId(projectId: String, email: String): GcpProjectSettings? =
  projectId.takeIf { it.isNotBlank() }?.let { GcpProjectSettings(it, email) }
