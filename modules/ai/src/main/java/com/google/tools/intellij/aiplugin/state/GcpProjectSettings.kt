package com.google.tools.intellij.aiplugin.state

/** The Google Cloud project ([projectId]) a user ([email]) chose for the AI plug-in (kept in the settings, so read-write). */
data class GcpProjectSettings(var projectId: String = "", var email: String = "")
