/*
 * Declares lookup and override of the model serving a feature or a category, returned as
 * StateFlows. The type parameter ties each Feature or FeatureCategory to its matching model type.
 * Overrides select a model by ModelId and can be unset. getInstance resolves the registered
 * service implementation.
 */
package com.android.studio.ml.bot.features

import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

interface ModelManager {

  fun <M> getModel(feature: Feature<M>): StateFlow<M>

  fun <M> getModel(category: FeatureCategory<M>): StateFlow<M>

  fun <M> overrideModel(feature: Feature<M>, id: ModelId)

  fun <M> overrideModel(category: FeatureCategory<M>, id: ModelId)

  fun <M> unsetOverride(feature: Feature<M>)

  fun <M> unsetOverride(category: FeatureCategory<M>)

  fun getAllModelsByProviderName(): StateFlow<Map<String, ModelOnboarder.State>>

  companion object {

    fun getInstance(): ModelManager = service<ModelManager>()
  }
}
