package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.compression.ContextCompression
import com.android.tools.idea.studiobot.compression.ContextCompressionSettings
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project

/** The prompt to send to [model]: this one, or its compressed form once it has grown past the settings' threshold. */
internal suspend fun Prompt.compressIfNecessary(project: Project, model: Model, recorder: ContextCompressionRecorder): Prompt =
  ContextCompression().compressIfNecessary(project, ContextCompressionSettings(), model, this, recorder, forceCompression = false).prompt
