// Stand-in for the assistant's service-status API: the server that publishes each version's deprecation policy is not
// reachable here, so the status is the one the setting `gemini.api.status` names (SUPPORTED, DEPRECATED or
// UNSUPPORTED; SUPPORTED when unset), read when the service starts; `gemini.api.status.header` and
// `gemini.api.status.description` give the banner's text.
package com.android.studio.ml.deprecation

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The current [DeprecationPolicy] of this version, and its changes. */
@Service(Service.Level.APP)
class GeminiApiStatusProvider {
  private val policy = MutableStateFlow(readPolicy())

  val deprecationPolicyFlow: StateFlow<DeprecationPolicy> = policy.asStateFlow()

  fun getCurrentDeprecationPolicy(): DeprecationPolicy = policy.value

  private fun readPolicy(): DeprecationPolicy {
    val status =
      System.getProperty("gemini.api.status")?.trim()?.uppercase()?.let { name ->
        DeprecationPolicy.DeprecationStatus.entries.firstOrNull { it.name == name }
      } ?: DeprecationPolicy.DeprecationStatus.SUPPORTED
    return DeprecationPolicy(
      status,
      header = System.getProperty("gemini.api.status.header", ""),
      description = System.getProperty("gemini.api.status.description", ""),
      showUpdateAction = status != DeprecationPolicy.DeprecationStatus.SUPPORTED,
    )
  }

  companion object {
    fun getInstance(): GeminiApiStatusProvider =
      ApplicationManager.getApplication().getService(GeminiApiStatusProvider::class.java)

    @get:JvmName("instance")
    val instance: GeminiApiStatusProvider
      get() = getInstance()
  }
}
