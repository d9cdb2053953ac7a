package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler

/** A restored build call: it answers the build's saved [response] and runs nothing. */
class GradleBuildRestoredHandler(private val response: Response) : ToolHandler {
  override suspend fun handle(): Response = response
}
