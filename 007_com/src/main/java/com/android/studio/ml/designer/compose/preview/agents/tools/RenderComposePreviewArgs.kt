/*
 * Serializable argument pair naming a source file path and a composable within it.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

@Serializable
data class RenderComposePreviewArgs(
  val filePath: String,
  val composableName: String
)
