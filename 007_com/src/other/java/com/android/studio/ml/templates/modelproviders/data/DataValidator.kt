/*
 * Checks the provider list and throws a ConfigurationException with a localized message for the
 * first problem found. Providers are scanned in order and scanning stops at the first error, so no
 * later provider is checked once one fails.
 */
package com.android.studio.ml.templates.modelproviders.data

import com.android.studio.ml.SmlBundle
import com.intellij.openapi.options.ConfigurationException

object DataValidator {
  @Throws(ConfigurationException::class)
  fun execute(providers: List<ProviderDetails>) {
    // Collects the ports of local providers seen so far, compared as strings, so "08080" and
    // "8080" do not clash. With ports 8080 and 8080, the first is added and the second gives
    // DuplicateProviderPort.
    val portNumberSet = mutableSetOf<String>()
    val validationError =
      providers.firstNotNullOfOrNull { details ->
        return@firstNotNullOfOrNull when {
          // An empty description is tested before the type, so it wins over any data error for
          // that provider.
          details.description.isEmpty() -> ValidationError.EmptyProviderName
          details.providerType == ProviderType.LOCAL -> {
            // A local provider with no data, or with remote data, counts as having an empty port.
            when (val providerData = details.providerData as? ProviderData.LocalProviderData) {
              null -> ValidationError.EmptyProviderPort
              else -> {
                val port = providerData.port
                when {
                  port.isEmpty() -> ValidationError.EmptyProviderPort
                  portNumberSet.contains(port) -> ValidationError.DuplicateProviderPort
                  else -> {
                    portNumberSet.add(port)
                    null
                  }
                }
              }
            }
          }

          // Only LOCAL and REMOTE have data checks; GEMINI and AI_STUDIO pass once they have a
          // name.
          details.providerType == ProviderType.REMOTE -> {
            when (val providerData = details.providerData as? ProviderData.RemoteProviderData) {
              null -> ValidationError.EmptyProviderUrl
              else -> if (providerData.url.isEmpty()) ValidationError.EmptyProviderUrl else null
            }
          }
          else -> null
        }
      }

    if (validationError != null) {
      val errorString =
        when (validationError) {
          ValidationError.EmptyProviderName -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.empty.name")
          ValidationError.EmptyProviderPort -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.empty.port")
          ValidationError.EmptyProviderUrl -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.empty.url")
          ValidationError.DuplicateProviderPort -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.duplicate.port")
        }
      throw ConfigurationException(errorString)
    }
  }
}
