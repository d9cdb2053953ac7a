package com.android.studio.ml.templates.modelproviders.data

/**
 * Represents different types of validation errors encountered during model provider data
 * processing.
 *
 * @see [DataValidator]
 */
enum class ValidationError {
  /**
   * Declaration order has no effect; DataValidator's check order decides which error is reported.
   */
  EmptyProviderName, // Provider name is missing or empty.
  EmptyProviderUrl, // Remote provider URL is missing or empty.
  EmptyProviderPort, // Local provider port is missing or empty.
  DuplicateProviderPort, // Duplicate port detected for local providers.
  InvalidPort, // Local provider port is not a number from 0 to 65535.
  DuplicateProviderName, // Two providers share a name.
  DuplicateProviderUrl, // Two remote providers share a URL.
}
