// Stand-in for Cloud Tools for IntelliJ's firelog EventMetadata: one key-value pair of a usage event's metadata.
package com.google.cloud.tools.intellij.analytics.firelog

data class EventMetadata(val key: String = "", val value: String = "")
