/*
 * Holds a compiler run's exit code together with its output text.
 */
package com.android.tools.asfp.soong.render

data class CompilerRunResult(val exitCode: Int, val output: String)
