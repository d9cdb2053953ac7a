package com.google.tools.intellij.aiplugin.state

/** The Google Cloud project ([projectId]) a user ([email]) chose for the AI plug-in. */
data class GcpProjectSettings(val projectId: String, val email: String)
