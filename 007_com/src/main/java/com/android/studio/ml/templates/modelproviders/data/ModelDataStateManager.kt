package com.android.studio.ml.templates.modelproviders.data

object ModelDataStateManager {
  fun saveState(providerDetails: List<ProviderDetails>) {}

  /**
   * Builds new objects on every call, one provider per type. Each sample passes DataValidator:
   * names are non-empty, the single local port "8080" is unique, and both remote URLs are set.
   * Callers may edit the returned list without affecting later calls.
   */
  fun getPersistedState(): List<ProviderDetails> {
    return mutableListOf<ProviderDetails>(
        ProviderDetails(
          description = "Gemini",
          providerType = ProviderType.GEMINI,
          modelList =
            listOf(
              ModelDetails(name = "Gemini Model 1", identifier = "gemini-model-1-pro"),
              ModelDetails(name = "Gemini Model 2", identifier = "gemini-model-2-pro"),
            ),
          providerData =
            ProviderData.RemoteProviderData(
              url = "https://gemini.google.com/",
              apiKey = "Some random key",
            ),
        ),
        ProviderDetails(
          description = "Some local provider",
          providerType = ProviderType.LOCAL,
          modelList =
            listOf(
              ModelDetails(name = "Local Model 1", identifier = "local-model-1-pro"),
              ModelDetails(name = "Local Model 2", identifier = "local-model-2-pro"),
            ),
          providerData = ProviderData.LocalProviderData(port = "8080"),
        ),
        ProviderDetails(
          description = "Some remote provider",
          providerType = ProviderType.REMOTE,
          modelList =
            listOf(
              ModelDetails(name = "Remote Model 1", identifier = "remote-model-1-pro"),
              ModelDetails(name = "Remote Model 2", identifier = "remote-model-2-pro"),
            ),
          providerData =
            ProviderData.RemoteProviderData(
              url = "https://api.provider.com/v1/models",
              apiKey = "Some random key",
              apiKeyHeader = "Some random header",
            ),
        ),
      )
  }
}
