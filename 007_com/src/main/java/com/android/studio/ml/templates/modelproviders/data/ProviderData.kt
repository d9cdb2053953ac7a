package com.android.studio.ml.templates.modelproviders.data

/**
 * Fields default to empty, which DataValidator rejects for url and port.
 */
sealed class ProviderData {
  data class RemoteProviderData(var url: String = "", var apiKey: String = "", var apiKeyHeader: String = "") :
    ProviderData()

  data class LocalProviderData(var port: String = "") : ProviderData()
}
