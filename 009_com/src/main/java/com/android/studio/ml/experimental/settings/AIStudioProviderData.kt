/*
 * Holds a provider's API key setting; copy() builds a new instance with the same key, detached
 * from the original.
 */
package com.android.studio.ml.experimental.settings

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.templates.modelproviders.data.ProviderSettings

@StabilityInferred(parameters = 0)
data class AIStudioProviderData(var apiKey: String = "") : ProviderSettings {
  override fun copy(): AIStudioProviderData = AIStudioProviderData(apiKey = apiKey)
}
