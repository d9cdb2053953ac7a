package com.android.studio.ml.aida

import com.google.labs.aida.proto.DoConversationResponse
import com.intellij.openapi.application.ApplicationManager

/** Keeps the server experiment ids that the AIDA service reports with each answer. */
interface AidaExperimentUpdater {
  fun updateDoConversationExperiments(response: DoConversationResponse)

  companion object {
    /** The registered application service, or null when none is registered. */
    val instance: AidaExperimentUpdater?
      get() = ApplicationManager.getApplication()?.getService(AidaExperimentUpdater::class.java)
  }
}
