package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The app that an icon is made for. */
@Serializable
data class AppIconToolArgs(
  @ToolArgument(description = "The name of the app.")
  val appName: String,
  @ToolArgument(description = "What the app does.")
  val appDescription: String,
)
