package com.google.tools.intellij.aiplugin.logs

import com.intellij.openapi.diagnostic.Logger

/** The log of the AI plug-in's requests to and answers from its backend, apart from the IDE's own log categories. */
class GeminiBackendLogger private constructor() {
  private val logger = Logger.getInstance("#com.google.tools.intellij.aiplugin.backend")

  fun info(message: String) = logger.info(message)

  fun warn(message: String) = logger.warn(message)

  fun warn(message: String, t: Throwable?) = logger.warn(message, t)

  companion object {
    @JvmField val INSTANCE = GeminiBackendLogger()
  }
}
