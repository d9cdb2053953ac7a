package com.android.tools.asfp.run.nativebinary

import androidx.compose.runtime.internal.StabilityInferred
import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.rootAndWait
import com.android.tools.asfp.debug.dap.soong.NativeTestDeviceArch
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.project.AsfpProjectMetadata
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.project.getAsfpEnvironmentVariables
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.nativetest.NativeTestDeployer
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.idea.adblib.AdbLibService
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

/** Resolves the launch commands for [configuration] on the device with [serial]. */
suspend fun resolveLaunch(
  project: Project,
  configuration: SoongTestRunConfiguration,
  serial: String,
): NativeBinaryCommands = NativeBinaryRunState.resolveLaunch(project, configuration, serial)

/**
 * Runs a host or device binary through the run script built by [commands].
 *
 * For a device target the library summary is printed to the run console when the process starts.
 * For a host target the command line just runs the binary and no device is involved.
 */
@StabilityInferred(parameters = 0)
class NativeBinaryRunState(
    environment: ExecutionEnvironment,
    private val configuration: SoongTestRunConfiguration,
    val commands: NativeBinaryCommands,
) : CommandLineState(environment) {

  /**
   * Tests replace this to capture the command line without starting a process.
   */
  @VisibleForTesting
  internal var processCreator: (GeneralCommandLine) -> ProcessHandler = {
    ProcessHandlerFactory.getInstance().createColoredProcessHandler(it)
  }

  /**
   * Builds the [GeneralCommandLine] for this run in the configuration's working directory and lunch
   * target, running the script from [commands].
   */
  fun createCommandLine(): GeneralCommandLine {
    // A missing lunch target fails the run before any process is created.
    val lunchTarget =
      configuration.projectLunchTarget
        ?: throw ExecutionException("Lunch target not found.")
    return SoongDeployRunConfiguration.createCommandLineForText(
      configuration.workingDirectory ?: throw ExecutionException("Working directory not found."),
      lunchTarget,
      configuration.commandEnvironment,
      commands.runScript(),
      emptyList(),
    )
  }

  override fun startProcess(): ProcessHandler {
    // Creates the command line for this run.
    val commandLine = createCommandLine()

    val processHandler = processCreator(commandLine)
    // Adds the exit code message to the console when the process ends.
    ProcessTerminatedListener.attach(processHandler)
    if (!commands.isHost) {
      processHandler.addProcessListener(
        object : ProcessListener {
          // Runs once the process has started, so the summary comes before the binary's own
          // output.
          override fun startNotified(event: ProcessEvent) {
            val librarySummary = commands.librarySummaryLine()
            thisLogger().info(librarySummary)
            val consoleView = processHandler
            // Written as SYSTEM output so the console shows it apart from the program's stdout and
            // stderr.
            consoleView.notifyTextAvailable(librarySummary + "\n", ProcessOutputTypes.SYSTEM)
          }
        }
      )
    }
    return processHandler
  }

  companion object {

    /** Status text reported by adbd when it already runs as root. */
    private const val ALREADY_ROOT = "already running as root"

    /**
     * The host environment for the given run configuration. The product out directory comes from
     * the project's sync state when [productOut] is null, and the build top from the project
     * metadata, falling back to `getAndroidBuildTopPath()`. The inherited ASFP environment comes
     * first, then the configuration's variables, the `ANDROID_*` paths and the program environment.
     */
    fun effectiveHostEnvironment(
      project: Project,
      configuration: SoongTestRunConfiguration,
      productOut: Path?,
    ): Map<String, String> {
      val effectiveProductOut =
        productOut
          ?: SoongSyncManager.getInstance(project)
            .getSyncState()
            ?.androidProductOut
      // If both sources fail, buildTop is null and ANDROID_BUILD_TOP is left out of the map.
      val buildTop =
        AsfpProjectMetadata.getInstance(project).androidBuildTopPath
          ?: runCatching { project.getAndroidBuildTopPath() }.getOrNull()
      // The host out directory, derived from a product out under `<top>/out/target/product/<device>`.
      val hostOut =
        effectiveProductOut?.parent?.parent?.parent?.resolve("host")?.resolve("linux-x86")

      // Later puts override earlier ones. The program environment wins over the ANDROID_* paths,
      // which win over the configuration's variables, which win over the inherited ASFP
      // environment.
      val environmentVariables =
        buildMap<String, String> {
          // The ASFP environment is inherited only when both variable sets allow inheritance.
          if (
            configuration.environmentVariables.shouldInheritFromConfig &&
              configuration.programEnvironment.shouldInheritFromConfig
          ) {
            // Failing to read the ASFP environment drops the inherited variables instead of
            // failing the run.
            putAll(runCatching { project.getAsfpEnvironmentVariables() }.getOrDefault(emptyMap()))
          }
          putAll(configuration.environmentVariables.vars)
          buildTop?.let { put("ANDROID_BUILD_TOP", it.toString()) }
          hostOut?.let { put("ANDROID_HOST_OUT", it.toString()) }
          effectiveProductOut?.let { put("ANDROID_PRODUCT_OUT", it.toString()) }
          putAll(configuration.programEnvironment.vars)
        }
      return environmentVariables
    }

    /**
     * Resolves the [NativeBinaryCommands] for a host or device run from the project's synced
     * `module-info.json`. On the host this resolves the module's installed host binary. On a device
     * it uses that device's ABI to choose a 32- or 64-bit binary for a multi-ABI module, and
     * resolves the binary's libraries on the device.
     */
    suspend fun resolveLaunch(
      project: Project,
      configuration: SoongTestRunConfiguration,
      serial: String,
    ): NativeBinaryCommands {
      val moduleName = configuration.moduleName ?: throw ExecutionException("No module is set.")
      // Both the host and the device path need the synced product out directory. Without it there
      // is nothing to resolve against.
      val productOut =
        SoongSyncManager.getInstance(project).getSyncState()?.androidProductOut
          ?: throw ExecutionException("The project is not synced.")
      val moduleInfoSource = SoongModuleResolver.getInstance(project).moduleInfoSource
      val artifacts = NativeBinaryArtifacts(productOut)

      if (configuration.machine == NativeTestMachine.HOST) {
        val hostBinary =
          moduleInfoSource.installedHostBinary(moduleName)
            ?: throw ExecutionException(
              "module-info.json records no host binary for '$moduleName'. " +
                "Build the module, then sync the project."
            )
        val hostBinaryPath = artifacts.hostBinary(hostBinary)
        // Fails before any process starts if module-info.json names a binary that was never built.
        if (!Files.isRegularFile(hostBinaryPath)) {
          throw ExecutionException(
            "The binary for '$moduleName' was not found at $hostBinaryPath. Build it first."
          )
        }
        // A host run has no device, so the serial is empty and there is no init service or library
        // resolution.
        return NativeBinaryCommands(
          serial = "",
          localBinary = hostBinaryPath,
          remoteBinary = hostBinaryPath.toString(),
          serviceToStop = null,
          programArgs = configuration.programArgs,
          environmentVariables = configuration.programEnvironment.vars,
          productOut = productOut,
        )
      }

      // Choose the binary installed for the device's ABI from module-info.json, which records each
      // ABI's path. The device's preferred ABI selects the 32- or 64-bit binary for a multi-ABI module.
      val adbSession = projectAdbSession(project)
      val description =
        try {
          NativeTestDeployer(adbSession).describe(serial)
        } catch (e: CancellationException) {
          throw e
        } catch (_: Throwable) {
          // A null description leaves arch null, which selects the 64-bit binary.
          null
        }
      val arch = description?.abis?.firstNotNullOfOrNull { NativeTestDeviceArch.fromAbi(it) }
      // A missing description or an ABI with no known arch falls back to 64-bit. Only an arch
      // whose test dir is "nativetest" selects the 32-bit binary.
      val sixtyFourBit = arch == null || arch.nativeTestDir != "nativetest"
      val deviceRelativePath =
        NativeBinaryArtifacts.installedBinary(
          moduleInfoSource.installedDevicePaths(moduleName),
          sixtyFourBit,
        )
          ?: throw ExecutionException(
            "module-info.json records no device binary for '$moduleName'. " +
              "Build the module, then sync the project."
          )
      val deviceBinaryPath = artifacts.binary(deviceRelativePath)
      // The local build output is checked before the device is rooted or queried.
      if (!Files.isRegularFile(deviceBinaryPath)) {
        throw ExecutionException(
          "The binary for '$moduleName' was not found at $deviceBinaryPath. Build it first."
        )
      }

      // Root the device when requested, before the libraries are resolved on it.
      if (configuration.runAsRoot) {
        // rootAndWait returns after the reconnection, so the adb calls for library resolution
        // reach the restarted adbd.
        rootDevice(adbSession, DeviceSelector.fromSerialNumber(serial), moduleName)
      }

      val libraries = artifacts.resolveLibrariesOnDevice(adbSession, serial, deviceBinaryPath)
      return NativeBinaryCommands(
        serial = serial,
        localBinary = deviceBinaryPath,
        remoteBinary =
          "${NativeBinaryArtifacts.deviceRemoteDir(moduleName)}/${deviceRelativePath.substringAfterLast('/')}",
        serviceToStop = configuration.initServiceToStop,
        programArgs = configuration.programArgs,
        libraryResolution = libraries,
        environmentVariables = configuration.programEnvironment.vars,
        productOut = productOut,
      )
    }

    /**
     * Tests replace this to supply their own adb session.
     */
    @VisibleForTesting
    internal var projectAdbSession: (Project) -> AdbSession = { AdbLibService.getSession(it) }

    /** Roots an adb device and waits for the reconnection. Overrides in tests replace the call. */
    @VisibleForTesting
    internal var rootDevice:
      suspend (session: AdbSession, selector: DeviceSelector, moduleName: String) -> Unit =
      { adbSession, adbSelector, moduleName ->
        val rootResult = adbSession.deviceServices.rootAndWait(adbSelector)
        if (!rootResult.restarting && rootResult.status.contains(ALREADY_ROOT).not()) {
          throw ExecutionException(
            "Could not run '$moduleName' as root: ${rootResult.status}. " +
              "Clear \"Run as root\" for a user build."
          )
        }
      }
  }
}
