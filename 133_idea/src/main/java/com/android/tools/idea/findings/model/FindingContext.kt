package com.android.tools.idea.findings.model

/** What a finding comes with beyond its text: a stack trace, screenshots, the device it was seen on. */
data class FindingContext(
  val stackTrace: StackTrace? = null,
  val visualEvidences: List<VisualEvidence> = emptyList(),
  val deviceInfo: DeviceInfo? = null,
) {
  companion object {
    val EMPTY = FindingContext()
  }
}

/** A stack trace as Play reports it. */
data class StackTrace(val raw: String)

/** A screenshot at [url]. */
data class VisualEvidence(val url: String)

data class DeviceInfo(val brandName: String, val deviceModel: String, val androidVersion: String, val apiLevel: Int)

/** Where in the app a finding was seen. */
sealed interface AffectedScope {
  data class Artifact(val versionCode: Long) : AffectedScope

  data class Release(val releaseName: String) : AffectedScope
}
