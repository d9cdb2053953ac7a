package com.google.tools.intellij.aiplugin

import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse

/** The AI plug-in's calls to the Cloud Code API (AiPluginCloudCodePrivateApi). */
interface AiPluginApi {
  /** The user's current, paid and allowed tiers. */
  suspend fun loadCodeAssist(request: LoadCodeAssistRequest): LoadCodeAssistResponse
}
