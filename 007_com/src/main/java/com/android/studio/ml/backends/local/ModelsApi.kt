package com.android.studio.ml.backends.local

import com.android.studio.ml.backends.local.lmstudio.LmStudioModel

/** The models that a local server offers. */
interface ModelsApi {
  suspend fun models(): List<LmStudioModel>

  suspend fun model(modelId: String): LmStudioModel?
}
