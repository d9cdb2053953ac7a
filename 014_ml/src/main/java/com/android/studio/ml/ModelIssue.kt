package com.android.studio.ml

/**
 * Represents a problem with the underlying model. Problems are intended to be data and not only display text i.e. rather then passing "You must sign our
 * Terms and Conditions at https://example.com" pass the URL separately. Consumers can then choose how this is communicated to the user (or default).
 */
sealed class ModelIssue {

  data class Link(val title: String, val url: String)

  /**
   * The link is optional, so an issue may carry only its description.
   */
  /** Nothing stands in the way of using the model. */
  data object None : ModelIssue()

  data class LicensingIssue(
    val description: String,
    val link: Link?,
    val onDismiss: (() -> Unit)? = null,
    val actionsMap: Map<String, () -> Unit> = emptyMap(),
  ) : ModelIssue()

  /** A notice on how the free tier uses the user's data, with its actions, its links' handler and its dismiss handler. */
  data class PrivacyNotice(
    val text: String,
    val actionsMap: Map<String, () -> Unit>,
    val onUrlClick: (String) -> Unit,
    val onDismissHandler: () -> Unit,
  ) : ModelIssue()


}
