/*
 * Checks a list of provider entries and turns the first problem found into a
 * ConfigurationException with a localized message. Three passes run in turn: names across all
 * entries, then ports on local entries, then URLs on remote entries. Each pass returns the first
 * ValidationError it meets, or null, and keeps its own set of seen values to catch duplicates.
 */
package com.android.studio.ml.templates.modelproviders.data

import com.android.studio.ml.SmlBundle
import com.intellij.openapi.options.ConfigurationException

/** Validates the provider data and throws a ConfigurationException if there are any issues. */
object DataValidator {

    /**
     * Validate the provider details.
     *
     * This function returns normally if the data is valid.
     *
     * @throws ConfigurationException containing the message for the first validation error found.
     */
    @Throws(ConfigurationException::class)
    fun execute(providers: List<ProviderDetails>) {
        // The elvis chain runs a pass only when the ones before it found nothing, so a name error
        // wins over a port error even if the port entry comes first in the list.
        val validationError =
            doGenericValidations(providers)
                ?: doLocalProviderValidations(providers)
                ?: doRemoteProviderValidations(providers)

        validationError?.let {
            // This when is an expression with no else branch, so each new ValidationError case
            // needs its own message here.
            val errorString = when (it) {
                ValidationError.EmptyProviderName -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.empty.name")
                ValidationError.EmptyProviderPort -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.empty.port")
                ValidationError.EmptyProviderUrl -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.empty.url")
                ValidationError.DuplicateProviderPort -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.duplicate.port")
                ValidationError.InvalidPort -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.invalid.port")
                ValidationError.DuplicateProviderName -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.duplicate.name")
                ValidationError.DuplicateProviderUrl -> SmlBundle.message("sml.studiobot.settings.modelProviders.error.duplicate.url")
            }
            throw ConfigurationException(errorString)
        }
    }

    /** Validate the generic fields in the provider details. */
    private fun doGenericValidations(providers: List<ProviderDetails>) : ValidationError? {
        val descriptions = mutableSetOf<String>()
        providers.forEach { item ->
            val descr = item.description.trim()
            // Names are compared after trimming, so " a" and "a " clash. A blank name is caught on
            // its first occurrence before any second blank could be seen, so two blank names
            // report EmptyProviderName.
            if (descriptions.contains(descr)) {
                return ValidationError.DuplicateProviderName
            }
            descriptions.add(descr)
            if (descr.isBlank()) {
                return ValidationError.EmptyProviderName
            }
        }
        return null
    }

    /** Validate the local fields in the provider details. */
    private fun doLocalProviderValidations(providers: List<ProviderDetails>) : ValidationError? {
        val reservedPorts = mutableSetOf<Int>()
        providers.forEach { item ->
            if (item.providerType == ProviderType.LOCAL) {
                // If the data is not LocalProviderData, spec is null and the entry is reported as
                // an empty port rather than a type mismatch.
                val spec = item.providerData as? ProviderData.LocalProviderData
                val portString = spec?.port?.trim()
                if (portString.isNullOrBlank()) {
                    return ValidationError.EmptyProviderPort
                }
                val port = portString.toIntOrNull()
                // Ports are compared as integers, so "080" and "80" count as duplicates; "70000"
                // or "abc" gives InvalidPort.
                if (port == null || port !in 0..65535) {
                    return ValidationError.InvalidPort
                }
                if (reservedPorts.contains(port)) {
                    return ValidationError.DuplicateProviderPort
                }
                reservedPorts.add(port)
            }
        }
        return null
    }

    /** Validate the remote fields in the provider details. */
    private fun doRemoteProviderValidations(providers: List<ProviderDetails>) : ValidationError? {
        val reservedUrls = mutableSetOf<String>()
        providers.forEach { item ->
            if (item.providerType == ProviderType.REMOTE) {
                val spec = item.providerData as? ProviderData.RemoteProviderData
                val urlString = spec?.url?.trim()
                if (urlString.isNullOrBlank()) {
                    return ValidationError.EmptyProviderUrl
                }
                if (reservedUrls.contains(urlString)) {
                    return ValidationError.DuplicateProviderUrl
                }
                reservedUrls.add(urlString)
            }
        }
        return null
    }
}
