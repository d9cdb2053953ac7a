/*
 * Settings for a provider: either a remote endpoint with its key and header, or a local port.
 */
package com.android.studio.ml.templates.modelproviders.data

sealed class ProviderData : ProviderSettings {
  data class RemoteProviderData(var url: String = "", var apiKey: String = "", var apiKeyHeader: String = "") :
    ProviderData() {
    /**
     * Both copy() overrides return a new instance through the generated data-class copy.
     */
    override fun copy(): ProviderSettings = copy(url = url)
  }

  data class LocalProviderData(var port: String = "") : ProviderData() {
    override fun copy(): ProviderSettings = copy(port = port)
  }
}
