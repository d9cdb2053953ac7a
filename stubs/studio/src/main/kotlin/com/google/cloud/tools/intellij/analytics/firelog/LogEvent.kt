// Stand-in for Cloud Tools for IntelliJ's firelog LogEvent: one usage event, when it happened and its details as JSON
// (a SourceExtensionJson written with MetricsSender.GSON).
package com.google.cloud.tools.intellij.analytics.firelog

data class LogEvent(val eventTimeMs: Long, val sourceExtensionJson: String)
