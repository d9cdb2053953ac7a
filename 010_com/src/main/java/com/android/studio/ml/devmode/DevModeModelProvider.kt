package com.android.studio.ml.devmode

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.aida.AidaModelProvider
import com.intellij.ide.util.PropertiesComponent

/** Persists the backend model ID to the IDE properties. */
private const val DEV_MODEL_PROPERTY_KEY = "com.android.studio.ml.activeDevModel"

/** Sets the model that the dev mode UI should use. */
fun setDevModeBackendModel(model: DevModeModelProvider, backend: ModelProvider) {
  // Only the id is persisted; getDevModeBackendModel resolves it back into a provider.
  model.setBackendModel(backend)
  PropertiesComponent.getInstance().setValue(DEV_MODEL_PROPERTY_KEY, backend.id)
}

/** Gets the model that the dev mode UI should use. */
fun getDevModeBackendModel(): ModelProvider {
  // Falls back to AidaModelProvider when no id is stored or the stored id resolves to no provider.
  return PropertiesComponent.getInstance()
    .getValue(DEV_MODEL_PROPERTY_KEY)
    ?.let { ModelProvider.getProviderById(it) }
      ?: AidaModelProvider()
}
