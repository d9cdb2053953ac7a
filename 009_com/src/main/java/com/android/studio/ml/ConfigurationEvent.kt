/*
 * Carries configuration state for metrics logging; every field is nullable and defaults to null,
 * so a caller sets only the flags it reports.
 */
package com.android.studio.ml

data class ConfigurationEvent(
  val smlAvailable: Boolean? = null,
  val onboardingStarted: Boolean? = null,
  val onboardingCompleted: Boolean? = null,
  val completionEnabled: Boolean? = null,
  val transformEnabled: Boolean? = null,
  val contextSharingEnabled: Boolean? = null,
  val isFreeUser: Boolean? = null,
  val isBusinessUser: Boolean? = null,
  val isDasherUser: Boolean? = null,
  val agentAutoApproveEnabled: Boolean? = null,
)
