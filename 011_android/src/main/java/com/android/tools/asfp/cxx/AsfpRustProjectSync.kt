/*
 * Keeps the generated rust-project.json in step with a Ninja index snapshot for one product config
 * and reports the result as a RustProjectSyncOutcome. updateRustProject drives the flow: it stops
 * when the caller's isCurrent check fails, clears output when Rust is disabled, regenerates only
 * when shouldGenerateRustProject asks for it, then writes the product stamp and links the
 * workspace-root rust-project.json to the output. The stamp file and the file modification times
 * carry state from one call to the next.
 */
package com.android.tools.asfp.cxx

import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

internal object AsfpRustProjectSync {
  const val MISSING_RUST_PROJECT_REMEDIATION =
      "You can create it by adding 'rust' in the other_languages section of .asfp-project and syncing."

  internal fun updateRustProject(
      config: AsfpCxxProjectConfig,
      snapshot: NinjaIndexSnapshot,
      indexRebuilt: Boolean,
      isCurrent: () -> Boolean,
  ): RustProjectSyncOutcome {
    if (!isCurrent()) return RustProjectSyncOutcome.SUPERSEDED
    if (!config.rustEnabled) {
      clearGeneratedRustProject(config)
      return RustProjectSyncOutcome.CLEARED
    }
    val rustProjectOutputPath = AsfpRustProjectGenerator.outputFilePath(config.outDir)
    val rustProjectProductPath = AsfpCxxQuerySync.rustProjectProductPath(config.outDir)

    return try {
      var rustProjectChanged = false
      if (
          shouldGenerateRustProject(
              indexRebuilt = indexRebuilt,
              product = snapshot.product,
              indexPath = snapshot.indexPath,
              rustProjectPath = rustProjectOutputPath,
              productStampPath = rustProjectProductPath,
          )
      ) {
        val generated =
            AsfpRustProjectGenerator.generate(
                androidBuildTop = snapshot.androidBuildTop,
                reader = snapshot.reader,
                toolchain = snapshot.toolchain,
                outputJsonPath = rustProjectOutputPath,
                outDir = config.outDir,
            )
        // Generation can take a while, so currency is checked again, and a sync that has been
        // replaced removes what it just wrote instead of leaving it behind.
        if (!isCurrent()) {
          clearGeneratedRustProject(config)
          return RustProjectSyncOutcome.SUPERSEDED
        }
        if (generated == null) {
          // Nothing was generated; drop any stale rust-project.json.
          clearGeneratedRustProject(config)
          return RustProjectSyncOutcome.CLEARED
        }
        // When generate reports written as false, the outcome is UNCHANGED, yet the product stamp
        // is still refreshed.
        rustProjectChanged = generated.written
        writeProductStamp(rustProjectProductPath, snapshot.product)
      }
      // An absent output file yields CLEARED and no root link, even when no regeneration ran.
      if (!Files.isRegularFile(rustProjectOutputPath)) return RustProjectSyncOutcome.CLEARED
      linkRootRustProjectJson(config.androidBuildTop, rustProjectOutputPath)
      when {
        rustProjectChanged -> RustProjectSyncOutcome.WRITTEN
        else -> RustProjectSyncOutcome.UNCHANGED
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so it still reaches the caller; any other failure is logged and
      // reported as UNCHANGED, leaving existing files in place.
      throw e
    } catch (e: Exception) {
      Logger.getInstance(AsfpRustProjectSync::class.java)
          .warn("Failed to generate ASfP rust-project.json for ${config.product}", e)
      RustProjectSyncOutcome.UNCHANGED
    }
  }

  /**
   * Returns the removal result, or false when removal throws IOException.
   */
  fun clearGeneratedRustProject(config: AsfpCxxProjectConfig): Boolean =
      try {
        AsfpCxxQuerySync.removeGeneratedRustProject(
            androidBuildTop = config.androidBuildTop,
            outDir = config.outDir,
        )
      } catch (e: IOException) {
        Logger.getInstance(AsfpRustProjectSync::class.java)
            .warn("Failed to remove ASfP rust-project.json for ${config.product}", e)
        false
      }

  private fun shouldGenerateRustProject(
      indexRebuilt: Boolean,
      product: String,
      indexPath: Path,
      rustProjectPath: Path,
      productStampPath: Path,
  ): Boolean {
    if (indexRebuilt || !Files.isRegularFile(rustProjectPath)) return true
    val stampedProduct = runCatching { Files.readString(productStampPath).trim() }.getOrNull()
    // Example: the stamp holds "aosp_x86" but snapshot.product is "aosp_arm64", so the file is
    // regenerated even if it is newer than the index; a missing stamp reads as null and also
    // forces regeneration.
    if (stampedProduct != product) return true
    // With no index file to compare against, an existing file for the right product is kept.
    if (!Files.isRegularFile(indexPath)) return false
    return runCatching {
      // If either timestamp cannot be read, the file is regenerated.
      Files.getLastModifiedTime(rustProjectPath) < Files.getLastModifiedTime(indexPath)
    }.getOrDefault(true)
  }

  private fun writeProductStamp(productStampPath: Path, product: String) {
    // Stamp write failures are ignored; the next call then sees a missing or mismatched stamp and
    // regenerates.
    runCatching {
      productStampPath.parent?.let(Files::createDirectories)
      Files.writeString(productStampPath, "$product\n")
    }
  }

  private fun linkRootRustProjectJson(androidBuildTop: Path, rustProjectPath: Path) {
    try {
      AsfpCxxQuerySync.linkRootRustProjectJson(androidBuildTop, rustProjectPath)
    } catch (e: IOException) {
      Logger.getInstance(AsfpRustProjectSync::class.java).debug(
          "Could not update rust-project.json symlink in $androidBuildTop",
          e,
      )
    }
  }
}
