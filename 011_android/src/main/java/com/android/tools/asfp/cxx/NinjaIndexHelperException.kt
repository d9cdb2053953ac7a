/*
 * IOException that reports a failed helper JVM's exit code and summary.
 */
package com.android.tools.asfp.cxx

import java.io.IOException

/**
 * output only goes into the message and is not kept as a property, unlike exitCode and summary.
 */
class NinjaIndexHelperException(
    val exitCode: Int,
    val summary: String,
    output: String,
) : IOException("NinjaIndexMain helper JVM failed with exit code $exitCode: $output")
