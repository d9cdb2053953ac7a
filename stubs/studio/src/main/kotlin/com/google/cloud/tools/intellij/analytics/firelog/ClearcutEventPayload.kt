// Stand-in for Cloud Tools for IntelliJ's firelog ClearcutEventPayload: one batch of usage events, as sent in a ping.
package com.google.cloud.tools.intellij.analytics.firelog

data class ClearcutEventPayload(val logEvents: List<LogEvent>)
