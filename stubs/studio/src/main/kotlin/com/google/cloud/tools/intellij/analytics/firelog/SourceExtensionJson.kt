// Stand-in for Cloud Tools for IntelliJ's firelog SourceExtensionJson: a usage event's name, its metadata (key-value
// pairs) and the trace id of the request it tells of.
package com.google.cloud.tools.intellij.analytics.firelog

data class SourceExtensionJson(
  val eventName: String = "",
  val eventMetadata: List<EventMetadata> = emptyList(),
  val traceId: String? = null,
)
