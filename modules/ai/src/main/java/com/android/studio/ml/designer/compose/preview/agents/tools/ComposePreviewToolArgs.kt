package com.android.studio.ml.designer.compose.preview.agents.tools

/** The arguments of the Compose preview tools: the preview's file path and composable name. */
typealias ComposePreviewToolArgs = RenderComposePreviewArgs
