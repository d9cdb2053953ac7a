package com.android.tools.asfp.run.nativetest

import com.android.adblib.AdbSession
import com.android.adblib.CoroutineScopeCache
import com.android.adblib.DeviceSelector
import com.android.adblib.RemoteFileMode
import com.android.adblib.connectedDevicesTracker
import com.android.adblib.device
import com.android.adblib.getOrPutSynchronized
import com.android.adblib.shellAsText
import com.android.adblib.syncSend
import com.android.tools.asfp.debug.dap.soong.NativeTestDeviceArch
import com.android.tools.asfp.run.nativebinary.NativeBinaryArtifacts
import com.intellij.execution.CommandLineUtil
import com.intellij.execution.ExecutionException
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo

/**
 * Pushes a native test binary (and the shared libraries it links against) to a device and
 * reads the device's ABIs.
 */
class NativeTestDeployer(private val session: AdbSession) {

  /** Read and cache a device's ABIs and API level. */
  suspend fun describe(serial: String): NativeTestDevice {
    // The device lookup can fail or find no device. Then there is no cache, and every call reads
    // the properties again.
    val cache =
      runCatching { session.connectedDevicesTracker.device(serial)?.cache }.getOrNull()

    // The map lives in the device's scope cache, so a reconnect drops it. It is keyed by serial.
    val cacheMap = cache?.getOrPutSynchronized(DEVICE_CACHE_KEY) { ConcurrentHashMap() }

    if (cacheMap != null) {
      cacheMap[serial]?.let {
        return it
      }
    }
    val abiList = getprop(serial, "ro.product.cpu.abilist")
    // A list such as "arm64-v8a, armeabi-v7a" becomes [arm64-v8a, armeabi-v7a] with blanks
    // dropped. Only when nothing is left does the single-ABI property get used.
    val abis =
      abiList.split(',').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty {
        getprop(serial, "ro.product.cpu.abi").ifEmpty {
          throw ExecutionException("Could not read the ABIs of $serial.")
        }
            .let { listOf(it) }
      }

    // An unset property reads as empty, which fails toIntOrNull and so throws.
    val apiLevel =
      getprop(serial, "ro.build.version.sdk").toIntOrNull()
        ?: throw ExecutionException("Could not read the API level of $serial.")
    val info = NativeTestDevice(serial, apiLevel, abis)

    if (cacheMap != null) {
      cacheMap[serial] = info
    }
    return info
  }

  /**
   * Whether SELinux is enforcing on [serial]: only a trimmed `getenforce` output of exactly
   * `Enforcing` counts as enforcing.
   */
  suspend fun isSeLinuxEnforcing(serial: String): Boolean =
    session.deviceServices
      .shellAsText(DeviceSelector.fromSerialNumber(serial), GETENFORCE)
      .stdout
      .trim() == ENFORCING

  /**
   * Run [commands] on [serial] best-effort: a non-zero exit is logged at warn rather than thrown.
   */
  suspend fun runAll(serial: String, commands: List<String>) {
    // Commands run in order, and a failure does not stop the ones after it.
    for (command in commands) {
      val result = session.deviceServices.shellAsText(DeviceSelector.fromSerialNumber(serial), command)
      if (result.exitCode != 0) {
        Logger.getInstance(NativeTestDeployer::class.java)
          .warn(
            "'$command' failed on $serial (exit ${result.exitCode}): " +
              result.stderr.ifBlank { result.stdout }.trim()
          )
      }
    }
  }

  /**
   * Push [binary] and its payload files to [arch]'s directory for [module], and return the
   * remote path of the pushed binary. The module's directory on the device is wiped first.
   *
   * The payload is taken from [NativeTestArtifacts.devicePayloadDir] if it exists, otherwise from
   * the directory holding [binary]. [binary] is always pushed under its own [Path.getFileName].
   */
  internal suspend fun deploy(
    device: NativeTestDevice,
    arch: NativeTestDeviceArch,
    module: NativeTestModule,
    artifacts: NativeTestArtifacts,
    binary: Path,
  ): String {
    val binaryName = binary.fileName.toString()
    val binaryDir = binary.toAbsolutePath().parent
    if (!binary.isRegularFile()) {
      throw ExecutionException(
        "The test binary for '${module.name}' was not found at $binary. Build the module first."
      )
    }
    val remoteDir = NativeTestArtifacts.deviceRemoteDir(module.name, arch)

    val selector = DeviceSelector.fromSerialNumber(device.serial)
    // This clears the whole module directory, covering every arch, so no files from an earlier
    // push remain. The mkdir runs only if rm succeeds, and shell throws on either failure.
    shell(
      device.serial,
      "rm -rf ${quote(NativeTestArtifacts.deviceModuleDir(module.name))} && mkdir -p ${quote(remoteDir)}",
    )

    val payloadRoot = artifacts.devicePayloadDir(module.name, arch)
    val toPush = LinkedHashMap<String, Path>()
    if (payloadRoot.isDirectory()) {
      Files.walk(payloadRoot).use { paths ->
        paths.filter { it.isRegularFile() }.forEach {
          // The parts are joined with "/" whatever the host separator is, because the key becomes
          // a device path, for example "lib/libfoo.so".
          val relative = it.relativeTo(payloadRoot).joinToString("/")
          toPush[relative] = it
        }
      }
    } else if (binaryDir.isDirectory()) {
      // Fallback: files staged alongside the binary.
      Files.walk(binaryDir).use { paths ->
        paths.filter { it.isRegularFile() }.forEach {
          val relative = it.relativeTo(binaryDir).joinToString("/")
          toPush[relative] = it
        }
      }
    }
    // Always push the resolved binary under its own name.
    toPush[binaryName] = binary

    // Create each remote parent directory only once.
    val createdDirs = hashSetOf(remoteDir)
    // remoteDir is already in createdDirs because the earlier mkdir -p made it.
    for ((relative, local) in toPush) {
      val remoteFile = "$remoteDir/$relative"
      // For "$remoteDir/lib/libfoo.so" the parent is "$remoteDir/lib". A top-level file yields
      // remoteDir itself, so no mkdir runs for it.
      val parent = remoteFile.substringBeforeLast('/')
      if (createdDirs.add(parent)) {
        shell(device.serial, "mkdir -p ${quote(parent)}")
      }
      // The local file mode is kept where it can be read, so executable files stay executable.
      session.deviceServices.syncSend(
        selector,
        local,
        remoteFile,
        RemoteFileMode.fromPath(local) ?: RemoteFileMode.DEFAULT,
      )
    }
    val remoteBinary = "$remoteDir/$binaryName"
    // The binary is made executable even when its local mode did not carry the exec bit.
    shell(device.serial, "chmod 755 ${quote(remoteBinary)}")

    // Push the module's declared shared libraries that were not part of the payload.
    pushMissingSharedLibs(device, arch, module, artifacts, remoteDir, toPush.keys.map { it.substringAfterLast('/') }.toSet())

    return remoteBinary
  }

  /** Undoes a test's deployment on [serial]: runs the teardown [commands], then removes the module's directory. */
  suspend fun restore(serial: String, module: NativeTestModule, commands: List<String>) {
    runAll(serial, commands)
    cleanUp(serial, module)
  }

  suspend fun cleanUp(serial: String, module: NativeTestModule) {
    shell(serial, "rm -rf ${quote(NativeTestArtifacts.deviceModuleDir(module.name))}")
  }

  /**
   * pushed holds base names only. A library with that name anywhere in the payload counts as
   * present even if it sits in a subdirectory.
   */
  private suspend fun pushMissingSharedLibs(
    device: NativeTestDevice,
    arch: NativeTestDeviceArch,
    module: NativeTestModule,
    artifacts: NativeTestArtifacts,
    remoteDir: String,
    pushed: Set<String>,
  ) {
    val selector = DeviceSelector.fromSerialNumber(device.serial)

    // The flag is true only for the "nativetest64" arch directory.
    val (toPush, missingEverywhere) =
      NativeBinaryArtifacts(artifacts.productOut)
        .resolveDeclaredSharedLibsOnDevice(
          session,
          device.serial,
          arch.nativeTestDir == "nativetest64",
          module.sharedLibs,
          pushed,
        )

    for (name in missingEverywhere) {
      Logger.getInstance(NativeTestDeployer::class.java)
        .warn("'${module.name}' needs $name, which neither the device nor \$OUT has; the test may fail to load")
    }
    // Libraries land flat in remoteDir under their file name, with the default mode.
    for (local in toPush) {
      session.deviceServices.syncSend(
        selector,
        local,
        "$remoteDir/${local.fileName}",
        RemoteFileMode.DEFAULT,
      )
    }
  }

  private suspend fun getprop(serial: String, property: String): String =
    shell(serial, "getprop $property").trim()

  /**
   * A non-zero exit throws. Stdout is returned untrimmed.
   */
  private suspend fun shell(serial: String, command: String): String {
    val result = session.deviceServices.shellAsText(DeviceSelector.fromSerialNumber(serial), command)
    if (result.exitCode != 0) {
      throw ExecutionException(
        "'$command' failed on $serial (exit ${result.exitCode}): ${result.stderr.ifBlank { result.stdout }.trim()}"
      )
    }
    return result.stdout
  }

  /**
   * Quoting keeps paths with spaces or shell metacharacters as one argument.
   */
  private fun quote(path: String): String = CommandLineUtil.posixQuote(path)

  private companion object {
    const val GETENFORCE = "getenforce"
    const val ENFORCING = "Enforcing"

    val DEVICE_CACHE_KEY = CoroutineScopeCache.Key<ConcurrentHashMap<String, NativeTestDevice>>("NativeTestDeployer.deviceCache")
  }
}
