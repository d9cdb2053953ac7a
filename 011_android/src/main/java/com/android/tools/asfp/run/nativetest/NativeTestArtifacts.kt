package com.android.tools.asfp.run.nativetest

import com.android.altlang.dap.adapterkit.image.NativeImages
import com.android.tools.asfp.debug.dap.soong.InstalledTestBinary
import com.android.tools.asfp.debug.dap.soong.NativeTestDeviceArch
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

/**
 * Locates the on-disk artifacts a native-test debug launch needs from one product’s AOSP output
 * tree. The [productOut] under the workspace `out/target/product/<device>/` is the root for
 * everything the device flow
 * needs — the device payload under `testcases/`, and the unstripped symbols under `symbols/`.
 */
internal class NativeTestArtifacts(val productOut: Path) {

  /**
   * productOut is out/target/product/<device>, so three parents up is out; for example
   * out/target/product/x gives out/host/linux-x86.
   */
  val hostOut: Path
    get() = productOut.parent.parent.parent.resolve("host").resolve("linux-x86")

  /** Local host binary: `<AOSP>/out/host/linux-x86/<relativePath stripped of the host prefix>`. */
  fun hostBinary(installed: InstalledTestBinary): Path =
    hostOut.resolve(installed.rawPath.substringAfter("host/linux-x86/"))

  /** Root of the on-device push payload for [module] on [arch]. */
  fun devicePayloadDir(module: String, arch: NativeTestDeviceArch): Path =
    productOut.resolve("testcases").resolve(module).resolve(arch.testcasesDir)

  /**
   * Unstripped sibling binary that LLDB needs: `<AOSP>/out/target/product/<d>/symbols<devicePath>`.
   *
   * @throws IllegalArgumentException if [installed] is not a device binary (no device path).
   */
  fun deviceSymbols(installed: InstalledTestBinary): Path {
    val devicePath = requireNotNull(installed.devicePath) { "${installed.rawPath} is not a device binary" }
    // The leading slash is dropped because Path.resolve with an absolute path discards the base;
    // "/system/bin/t" would otherwise escape the symbols tree.
    return deviceSymbolsRoot.resolve(devicePath.removePrefix("/"))
  }

  /**
   * The on-device installed binary path (under the product out directory), derived from the device
   * path. Used as the fallback for [resolveDeviceBinary] when the testcases payload is
   * missing or mismatches the debug symbols.
   *
   * @throws IllegalArgumentException if [installed] is not a device binary.
   */
  fun deviceInstalledBinary(installed: InstalledTestBinary): Path {
    val devicePath = requireNotNull(installed.devicePath) { "${installed.rawPath} is not a device binary" }
    // Same slash stripping as deviceSymbols, so the path stays under productOut.
    return productOut.resolve(devicePath.removePrefix("/"))
  }

  /**
   * Resolves the local device binary that LLDB loads for [installed], preferring the testcases
   * payload and falling back to the installed binary when the payload is not a usable match.
   *
   * The payload is compared by build-ID against the sibling symbols file (`out/.../symbols/...`).
   * If the payload is missing, or its build-ID differs from the symbols build-ID (including when
   * the payload's build-ID cannot be read), the installed binary is used if it exists. If neither
   * exists, the payload path is returned anyway.
   *
   * When the symbols build-ID cannot be read, no comparison is made and the payload is used.
   */
  fun resolveDeviceBinary(
    module: String,
    arch: NativeTestDeviceArch,
    installed: InstalledTestBinary,
    /**
     * Invoked with the full message whenever:
     *  - the testcases payload is missing and the installed binary is used instead; or
     *  - the payload and the symbols tree disagree on build-ID.
     * The warning is also logged at `warn` in the IDE log regardless of this callback.
     */
    onWarning: ((String) -> Unit)? = null,
  ): Path {
    val payload = devicePayloadDir(module, arch).resolve(installed.fileName)
    val symbols = deviceSymbols(installed)
    val installedBinary = deviceInstalledBinary(installed)

    // With neither file present, the missing payload path is returned without a warning, and the
    // caller gets a path that does not exist.
    if (!Files.isRegularFile(payload)) {
      if (Files.isRegularFile(installedBinary)) {
        val msg =
          "Testcases binary for '$module' was missing at $payload; falling back to " +
            "installed binary at $installedBinary."
        Logger.getInstance(NativeTestArtifacts::class.java).warn(msg)
        onWarning?.invoke(msg)
        return installedBinary
      }
      return payload
    }

    val payloadId = NativeImages.read(payload)?.buildId
    // A missing symbols file reads as a null build-ID, which skips the comparison below.
    val symbolsId = if (Files.isRegularFile(symbols)) NativeImages.read(symbols)?.buildId else null
    // Only a readable symbols build-ID triggers a comparison; an unreadable payload build-ID then
    // counts as a mismatch.
    if (symbolsId != null && payloadId != symbolsId) {
      if (Files.isRegularFile(installedBinary)) {
        val msg =
          "Testcases binary for '$module' at $payload has build-ID $payloadId which does not " +
            "match symbols build-ID $symbolsId; falling back to installed binary at " +
            "$installedBinary."
        Logger.getInstance(NativeTestArtifacts::class.java).warn(msg)
        onWarning?.invoke(msg)
        return installedBinary
      }
      // With no installed binary to fall back to, the mismatch is only reported, and the
      // mismatched payload is still returned.
      val msg =
        "Testcases binary for '$module' at $payload has build-ID $payloadId which does not match " +
          "symbols build-ID $symbolsId, and no fallback installed binary exists at " +
          "$installedBinary."
      Logger.getInstance(NativeTestArtifacts::class.java).warn(msg)
      onWarning?.invoke(msg)
    }
    return payload
  }

  /**
   * The library directories of the `system`, `system_ext`, `product` and `vendor` partitions in
   * the product output. The library sub-directory is `lib64` for `nativetest64` and `lib`
   * otherwise.
   */
  fun deviceLibraryDirs(arch: NativeTestDeviceArch): List<Path> {
    // Only the exact value "nativetest64" selects lib64; any other directory name maps to lib.
    val libDir = if (arch.nativeTestDir == "nativetest64") "lib64" else "lib"
    return listOf("system", "system_ext", "product", "vendor")
      .map { partition -> productOut.resolve(partition).resolve(libDir) }
  }

  /** Root of the unstripped, symbolized tree under `out/target/product/<device>/symbols/`. */
  val deviceSymbolsRoot: Path
    get() = productOut.resolve("symbols")

  /**
   * These are device-side paths, built as "/"-joined strings rather than local Paths; for example,
   * module "t" gives "/data/local/tmp/t".
   */
  companion object {
    /** Base directory native test binaries are pushed to on the device. */
    const val DEVICE_TEST_ROOT = "/data/local/tmp"

    /** Remote directory the payload is pushed to for [module] on [arch]. */
    fun deviceRemoteDir(module: String, arch: NativeTestDeviceArch): String =
      "$DEVICE_TEST_ROOT/$module/${arch.testcasesDir}"

    /** Remote per-module directory on the device. */
    fun deviceModuleDir(module: String): String = "$DEVICE_TEST_ROOT/$module"
  }
}
