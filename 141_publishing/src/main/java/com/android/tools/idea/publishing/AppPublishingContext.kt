package com.android.tools.idea.publishing

/***
 * Contains properties describing the artifact to publish, its registration state and where publishing was started from.
 */
data class AppPublishingContext(
  val artifactPath: String,
  val isRegistered: Boolean?,
  val publishingSource: AppPublishingSource
)
