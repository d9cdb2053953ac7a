// Stand-in for the analytics enum com.google.wireless.android.sdk.stats.EditorFileType: the kinds of file an event names.
package com.google.wireless.android.sdk.stats

enum class EditorFileType { UNKNOWN, JAVA, KOTLIN, KOTLIN_SCRIPT, XML, JSON, TOML, GROOVY, NATIVE, DART, PROTO }
