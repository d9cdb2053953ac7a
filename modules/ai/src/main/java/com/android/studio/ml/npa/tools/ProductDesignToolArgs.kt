package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The app that a project brief is written for, with the user's feedback on an earlier brief. */
@Serializable
data class ProductDesignToolArgs(
  @ToolArgument(description = "The description of the app, as the user gave it.")
  val projectDescription: String,
  @ToolArgument(description = "The user's feedback on the previous brief, or an empty string.")
  val feedback: String = "",
  @ToolArgument(description = "URIs of images the user attached (file: URIs), if any.")
  val imageUriList: List<String> = emptyList(),
)
