package com.android.studio.ml.templates.modelproviders.contract

import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderSettings
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.studio.ml.templates.modelproviders.data.ValidationDetails
import com.android.studio.ml.templates.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.Icon

/**
 * Extension point for configuring and managing settings for different types of Model Providers. An
 * implementation of this interface is responsible for handling all configuration aspects related to
 * a specific [ProviderType].
 */
interface ModelProviderSettingsConfiguration {

  /** UI configuration for a specific provider's information. */
  fun providerInfoUiConfiguration(
    getCurrentProvider: () -> ProviderDetails?,
    refreshParentUi: () -> Unit,
    project: Project,
    disposable: Disposable,
  ): ModelProviderInfoConfiguration

  /**
   * Lookup key for modelProviderSettingsConfigurationForProviderType. Duplicates resolve to the
   * first registered extension.
   */
  val supportedProviderType: ProviderType

  /**
   * Fetches the list of available models from a specific provider. By default, no models are
   * returned.
   *
   * @param providerDetails The data of the provider to fetch models from.
   * @return A [Result] containing a list of [ModelDetails] on success, or failure info on error.
   */
  suspend fun fetchModels(providerDetails: ProviderDetails): Result<List<ModelDetails>> {
    // Success with an empty list, so callers cannot tell an implementation that does not fetch
    // apart from a provider that has no models.
    return Result.success(listOf())
  }

  val icon: Icon

  /** Loads the default or persisted settings for this model provider type. */
  fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>) {}

  /** Saves the settings for this model provider type. */
  fun saveSettings(providerDetails: MutableList<ProviderDetails>) {}

  fun doDataValidations(providers: List<ProviderDetails>): ValidationDetails {
    // By default, we assume no error.
    // To enable real validation for any provider type:
    // Override this function in the provider type-specific implementation.
    // Validate the provider.
    // If validation fails, return an error ValidationDetails object;
    // otherwise, return a valid ValidationDetails object.
    return ValidationDetails.NO_ERROR_INSTANCE
  }

  /**
   * Determines if this implementation can handle a specific XML tag for provider-specific settings
   * during the deserialization process
   *
   * @param tagName The full XML tag name that was read.
   * @return The associated [ProviderSettings] subclass if this configuration can handle the tag,
   *   otherwise null.
   */
  fun canHandleProviderSettingsTag(tagName: String): Class<out ProviderSettings>? = null

  companion object {
    /**
     * Implementations are found only if this ID matches the extension point name declared in the
     * plugin descriptor.
     */
    val EP_NAME =
      ExtensionPointName.create<ModelProviderSettingsConfiguration>(
        "com.android.sml.modelProviderSettingsConfiguration"
      )

    fun modelProviderSettingsConfigurations(): List<ModelProviderSettingsConfiguration> {
      // Read on each call rather than cached, so it reflects the extensions registered at that
      // moment.
      return EP_NAME.extensionList
    }

    fun modelProviderSettingsConfigurationForProviderType(
      providerType: ProviderType?
    ): ModelProviderSettingsConfiguration? {

      // Returns the first registered match, so registration order decides when two extensions
      // claim the same type. A null type never matches a non-null supportedProviderType, so the
      // result is then null.
      return EP_NAME.extensionList.find { it.supportedProviderType == providerType }
    }
  }
}
