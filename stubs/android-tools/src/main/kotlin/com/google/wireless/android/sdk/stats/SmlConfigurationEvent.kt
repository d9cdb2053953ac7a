// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlConfigurationEvent: the AI assistant's
// settings as reported (a field left unset is absent, null), with a builder in the protobuf style.
package com.google.wireless.android.sdk.stats

/**
 * Protobuf reads an unset flag as false and offers has-methods to tell it apart; here only null
 * marks it.
 */
data class SmlConfigurationEvent(
  val smlAvailable: Boolean?, val botOnboardingStarted: Boolean?, val botOnboardingCompleted: Boolean?,
  val transformEnabled: Boolean?, val completionEnabled: Boolean?, val projectContextEnabled: Boolean?,
) {
  class Builder {
    private var smlAvailable: Boolean? = null
    private var botOnboardingStarted: Boolean? = null
    private var botOnboardingCompleted: Boolean? = null
    private var transformEnabled: Boolean? = null
    private var completionEnabled: Boolean? = null
    private var projectContextEnabled: Boolean? = null

    fun setSmlAvailable(value: Boolean) = apply { smlAvailable = value }
    fun setBotOnboardingStarted(value: Boolean) = apply { botOnboardingStarted = value }
    fun setBotOnboardingCompleted(value: Boolean) = apply { botOnboardingCompleted = value }
    fun setTransformEnabled(value: Boolean) = apply { transformEnabled = value }
    fun setCompletionEnabled(value: Boolean) = apply { completionEnabled = value }
    fun setProjectContextEnabled(value: Boolean) = apply { projectContextEnabled = value }
    fun build() = SmlConfigurationEvent(
      smlAvailable, botOnboardingStarted, botOnboardingCompleted, transformEnabled, completionEnabled, projectContextEnabled,
    )
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
