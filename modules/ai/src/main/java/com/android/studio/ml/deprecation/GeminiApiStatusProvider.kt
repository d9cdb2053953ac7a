// Stand-in for the service status that the model's server publishes for each version of the assistant: no server is
// asked here, so every version is supported (the policy stays as it starts).
package com.android.studio.ml.deprecation

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The current [DeprecationPolicy] of this version, and its changes. */
@Service(Service.Level.APP)
class GeminiApiStatusProvider {
  private val policy = MutableStateFlow(DeprecationPolicy(DeprecationPolicy.DeprecationStatus.SUPPORTED))

  val deprecationPolicyFlow: StateFlow<DeprecationPolicy> = policy.asStateFlow()

  fun getCurrentDeprecationPolicy(): DeprecationPolicy = policy.value

  companion object {
    fun getInstance(): GeminiApiStatusProvider =
      ApplicationManager.getApplication().getService(GeminiApiStatusProvider::class.java)

    @get:JvmName("instance")
    val instance: GeminiApiStatusProvider
      get() = getInstance()
  }
}
