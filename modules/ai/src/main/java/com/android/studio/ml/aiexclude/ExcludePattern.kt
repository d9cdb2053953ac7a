package com.android.studio.ml.aiexclude

/** One line of an `.aiexclude` file: its [pattern], anchored at the [directory] that holds the file. */
internal data class ExcludePattern(val directory: String, val pattern: String)
