package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.templates.modelproviders.data.ProviderType

/** What the model providers page is opened for. */
sealed interface OpenProviderSettings {
  /** Setting up a provider of [providerType]. */
  data class WithProviderType(val providerType: ProviderType) : OpenProviderSettings
}
