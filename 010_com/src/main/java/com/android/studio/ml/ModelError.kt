package com.android.studio.ml

/**
 * An error a model request ended with, as the timeline shows it: a [title], a [message], the keys of
 * the [actions] the error handler offers for it and of its [helpLinks].
 */
sealed class ModelError(
  open val title: String,
  open val message: String,
  open val actions: List<String> = emptyList(),
  open val helpLinks: List<String> = emptyList(),
) {
  enum class Severity { Error, Warning }

  /** How the timeline marks this error: a warning's as a warning, the others' as errors. */
  open val severity: Severity
    get() = if (this is Warning) Severity.Warning else Severity.Error

  data class Error(override val title: String, override val message: String, override val actions: List<String> = emptyList()) :
    ModelError(title, message, actions)

  data class Warning(override val title: String, override val message: String) : ModelError(title, message)

  data class Network(override val title: String, override val message: String) : ModelError(title, message) {
    /** A network failure named by its [message] (e.g. the RPC status). */
    constructor(message: String) : this(SmlBundle.message("sml.studiobot.error.network.title"), message)
  }

  /** An error the model named only by its [causeMessage], if any. */
  data class Generic(val causeMessage: String?) :
    ModelError(SmlBundle.message("sml.studiobot.error.generic.title"), causeMessage ?: SmlBundle.message("sml.studiobot.error.generic.message"))

  /** This client's own limit of requests per hour ([cap]) was reached. */
  data class ClientSideRateLimit(val cap: Int? = null, val causeMessage: String? = null) :
    ModelError(
      SmlBundle.message("sml.studiobot.error.rateLimit.title"),
      causeMessage ?: cap?.let { SmlBundle.message("sml.studiobot.error.rateLimit.cap.message", it) }
      ?: SmlBundle.message("sml.studiobot.error.rateLimit.message"),
    ) {
    constructor(message: String) : this(null, message)
  }

  data class ServerSideRateLimit(val causeMessage: String) :
    ModelError(SmlBundle.message("sml.studiobot.error.rateLimit.title"), causeMessage.ifEmpty { SmlBundle.message("sml.studiobot.error.rateLimit.message") })

  data class SlashCommandError(override val message: String, override val severity: Severity) :
    ModelError(SmlBundle.message("sml.studiobot.error.slashCommand.title"), message)

  /** An error shown again after [reappearDelayMinutes] when the user dismissed it. */
  data class ReappearingError(
    override val title: String,
    override val message: String,
    override val actions: List<String> = emptyList(),
    val reappearDelayMinutes: Long,
  ) : ModelError(title, message, actions)

  /** The answer was withheld because it recites a source too closely. */
  data class CitationBlockingError(override val title: String, override val message: String) : ModelError(title, message)

  data object Unauthenticated :
    ModelError(SmlBundle.message("sml.studiobot.error.unauthenticated.title"), SmlBundle.message("sml.studiobot.error.unauthenticated.message"))

  /** The service is not offered where the user is (geo block). */
  data object PermissionDenied :
    ModelError(SmlBundle.message("sml.studiobot.error.permissionDenied.title"), SmlBundle.message("sml.studiobot.error.permissionDenied.message"))
}
