/*
 * Abstracts running VSIDLC over a catalog directory into an output directory, so callers can
 * supply any implementation.
 */
package com.android.tools.sdv.bundle

import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

interface VsidlcProcessRunner {
  fun runVsidlc(
    vsidlcPath: Path,
    catalogDir: Path,
    outputDir: Path,
    targetApi: String,
    androidBuildTop: String?,
    indicator: ProgressIndicator? = null
  ): VsidlcExecutionResult
}
