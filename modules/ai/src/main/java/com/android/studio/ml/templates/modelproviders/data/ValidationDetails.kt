package com.android.studio.ml.templates.modelproviders.data

/** What a provider type's own checks on the model providers page found; [NO_ERROR_INSTANCE]: nothing wrong. */
class ValidationDetails private constructor() {
  companion object {
    val NO_ERROR_INSTANCE = ValidationDetails()
  }
}
