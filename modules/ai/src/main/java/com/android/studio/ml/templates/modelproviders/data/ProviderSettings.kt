package com.android.studio.ml.templates.modelproviders.data

/** A model provider's own settings (e.g. its API key); [copy] gives an independent copy to edit. */
interface ProviderSettings {
  fun copy(): ProviderSettings
}
