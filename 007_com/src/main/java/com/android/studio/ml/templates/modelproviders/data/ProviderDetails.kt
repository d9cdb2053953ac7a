package com.android.studio.ml.templates.modelproviders.data

/**
 * DataValidator reports data not matching providerType as an empty port or URL.
 */
data class ProviderDetails(
  var description: String = "",
  val providerType: ProviderType,
  var modelList: List<ModelDetails> = emptyList(),
  var providerData: ProviderSettings? = null,
  /** When the model list was last fetched; -1 before any fetch. */
  var lastUpdatedTimestamp: Long = -1,
)
