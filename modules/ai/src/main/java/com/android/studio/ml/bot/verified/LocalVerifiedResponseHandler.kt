package com.android.studio.ml.bot.verified

import com.intellij.openapi.project.Project

/** Verified answers kept on this machine: none are, so every query goes to the model. */
class LocalVerifiedResponseHandler(private val project: Project) : VerifiedResponseHandler {
  override suspend fun getReply(query: String): String? = null
}
