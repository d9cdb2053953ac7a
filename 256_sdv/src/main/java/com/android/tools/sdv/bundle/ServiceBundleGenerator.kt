/*
 * Builds a service bundle by checking the generator executable and the target location, writing a
 * catalog into a temporary directory, and running VSIDLC over that catalog. The temporary output
 * is then copied into the target location. The catalog generator and process runner are injected,
 * with default implementations, and progress goes to an optional indicator.
 */
package com.android.tools.sdv.bundle

import com.intellij.openapi.progress.ProgressIndicator
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class ServiceBundleGenerator(
  private val catalogGenerator: SdvCatalogGenerator = DefaultSdvCatalogGenerator(),
  private val processRunner: VsidlcProcessRunner = DefaultVsidlcProcessRunner()
) {

  fun generate(
    config: NewServiceBundleConfig,
    androidBuildTop: String?,
    indicator: ProgressIndicator? = null
  ): Path {
    if (!Files.isRegularFile(config.vsidlcPath) || !Files.isExecutable(config.vsidlcPath)) {
      throw SdvGenerationException("VSIDLC executable not found at: %s".format(config.vsidlcPath))
    }

    val targetDir = config.location
    if (Files.exists(targetDir)) {
      if (!Files.isDirectory(targetDir)) {
        throw SdvGenerationException("Target location is not a directory: %s".format(targetDir))
      }
      // A directory counts as empty when its stream yields no first entry; use closes the stream.
      val isEmpty = Files.newDirectoryStream(targetDir).use { !it.iterator().hasNext() }
      if (!isEmpty) {
        throw SdvGenerationException("Target location directory already exists and is not empty: %s".format(targetDir))
      }
    }

    indicator?.text = "Preparing output directory..."
    indicator?.fraction = 0.1
    // All output is staged here, so the target stays untouched if catalog generation or the VSIDLC
    // run throws.
    val tempOutputDir = Files.createTempDirectory("sdv_bundle_${config.bundleName}_")

    try {
      val catalogDir = tempOutputDir.resolve("catalog")
      indicator?.text = "Generating catalog..."
      indicator?.fraction = 0.2
      catalogGenerator.generateCatalog(config, catalogDir)

      indicator?.text = "Running VSIDL code generator..."
      indicator?.fraction = 0.4
      val result = processRunner.runVsidlc(
        vsidlcPath = config.vsidlcPath,
        catalogDir = catalogDir,
        outputDir = tempOutputDir,
        targetApi = config.targetApi,
        androidBuildTop = androidBuildTop,
        indicator = indicator
      )

      if (!result.isSuccess) {
        // The tool's combined output becomes the message; if both streams are blank, exit code 2
        // gives "VSIDLC exited with code 2".
        val errorMsg = result.combinedOutput.ifBlank { "VSIDLC exited with code ${result.exitCode}" }
        throw SdvGenerationException(errorMsg)
      }
      // Cancellation throws here, before anything is copied into the target.
      indicator?.checkCanceled()
      indicator?.text = "Finalizing service bundle..."
      indicator?.fraction = 0.9
      Files.createDirectories(targetDir)
      tempOutputDir.toFile().copyRecursively(targetDir.toFile(), overwrite = true)
      indicator?.fraction = 1.0
      indicator?.text = "Service bundle generated successfully."
      return targetDir
    } finally {
      // Runs on success, failure and cancellation alike, so the staging directory is removed in
      // each case.
      tempOutputDir.toFile().deleteRecursively()
    }
  }
}
