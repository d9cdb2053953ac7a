package com.android.tools.asfp.run.nativebinary

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.RemoteFileMode
import com.android.adblib.shellAsText
import com.android.adblib.syncSend
import com.android.adblib.syncStat
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.run.dapRegistry
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.core.session.DapSessionSpec
import com.android.altlang.dap.core.session.DapSessions
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import com.android.altlang.dap.lldbbuiltin.LldbServerStaging
import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetSelection
import com.android.altlang.dap.targets.DapTargets
import com.android.altlang.lldb.LldbPathMapper
import com.android.tools.asfp.debug.dap.soong.NativeTestLanguage
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.nativetest.NativeTestDeployer
import com.android.tools.asfp.run.nativetest.NativeTestLaunchArgs
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.idea.adblib.AdbLibApplicationService
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.ExecutionException
import com.intellij.execution.RunCanceledByUserException
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.xdebugger.XSessionStartedResult
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Project service that starts lldb-dap debug sessions for native binary modules, either on a
 * device ([start]) or on the host ([startOnHost]). [launch] runs the work in [scope] and reports
 * the outcome through a [Promise].
 */
@Service(Service.Level.PROJECT)
class NativeBinaryDebugLauncher(
    private val project: Project,
    private val scope: CoroutineScope,
) {
  // Supplies the AdbSession used for cleanup; tests replace it.
  @VisibleForTesting
  internal var cleanupAdbSession: () -> AdbSession = {
    AdbLibApplicationService.getInstance().session
  }

  fun launch(
      configuration: SoongTestRunConfiguration,
      resolveSerial: (Project) -> String,
  ): Promise<RunContentDescriptor> {
    val promise = object : AsyncPromise<RunContentDescriptor>() {}
    scope.launch {
      try {
        val result =
            withBackgroundProgress(project, "Launching ${configuration.name}...", true) {
              // [resolveSerial] runs inside the progress block, so its work is also cancellable
              // through the progress UI. A host launch resolves no serial.
              if (configuration.machine == NativeTestMachine.HOST) startOnHost(configuration)
              else start(configuration, resolveSerial(project))
            }
        promise.setResult(result.runContentDescriptor)
      } catch (e: Throwable) {
        // Cancellation is reported as [RunCanceledByUserException]; the coroutine still rethrows it.
        promise.setError(if (e is CancellationException) RunCanceledByUserException() else e)
        // The promise is already failed; rethrowing keeps the coroutine cancelled instead of
        // completing normally.
        if (e is CancellationException) throw e
      }
    }
    return promise
  }

  /** Host-debug `startSession` branch body. Drives `resolve(HOST) -> startSession(...)`. */
  private suspend fun startOnHost(configuration: SoongTestRunConfiguration): XSessionStartedResult {
    val moduleName = configuration.moduleName ?: throw ExecutionException("No module is set.")
    // The module kind is read under a read action; any other kind fails with [ExecutionException].
    val module =
        readAction { (configuration.kind() as? ModuleKind.DeviceBinary)?.module }
            ?: throw ExecutionException("'$moduleName' is not a native binary module.")
    // Fails early when no host lldb-server is available.
    try {
      // The value is unused; reading it throws [IllegalStateException] when no host lldb-server
      // exists, and that is turned into [ExecutionException].
      service<LldbPathMapper>().lldbServer
    } catch (e: IllegalStateException) {
      throw ExecutionException(e.message, e)
    }
    val selection =
        DapTargetSelection(DapTargetId("asfp", module.name),
            mapOf("machine" to NativeTestMachine.HOST.id))
    val resolved = DapTargets.getInstance(project).resolve(selection, DapRequestKind.LAUNCH)
    resolved.diagnostics.firstOrNull { it.severity == DapDiagnostic.Severity.ERROR }
        ?.let { throw ExecutionException(it.render()) }
    val adapter = LldbBuiltinAdapterDescriptor()
    // An unresolved cwd becomes "", which is passed through as is.
    val target =
        DapRequestTarget.Launch(
            cwd = resolved.cwd ?: "",
            stopOnEntry = true,
            languageProfileId = module.language.profileId,
            executionPlatform = DapExecutionPlatform.localHost())
    val args =
        DapSessions.effectiveRequestArgs(
            adapter = adapter,
            target = target,
            imported = resolved.requestArgsFor(adapter.requestDialect),
            template = configuration.requestTemplate())
    // Appended after the template merge, so configured program arguments follow any that are
    // already present.
    NativeTestLaunchArgs.appendProgramArgs(args, configuration.programArgs)
    val syncState =
        SoongSyncManager.getInstance(project).getSyncState()
    val hostEnv =
        NativeBinaryRunState.effectiveHostEnvironment(
            project, configuration, syncState?.androidProductOut)
    if (hostEnv.isNotEmpty()) {
      // Keeps the string entries of the template `env`; host values win on conflicts.
      val existingEnv =
          (args["env"] as? Map<*, *>)
              ?.entries
              ?.mapNotNull { (k, v) ->
                val key = k as? String
                // Entries whose key or value is not a String are dropped, not converted.
                val value = v as? String
                if (key == null || value == null) null else key to value
              }
              ?.toMap()
              .orEmpty()
      // On `Map + Map` the right-hand side wins, so host values replace template values with the
      // same key.
      args["env"] = existingEnv + hostEnv
    }
    val profile = dapRegistry.profileFor(module.language.profileId)
    val profiles = NativeTestLanguage.entries.map { dapRegistry.profileFor(it.profileId) }
    return DapSessions.startSession(
        project,
        DapSessionSpec(
            adapter = adapter,
            language = profile,
            requestArgs = args,
            target = target,
            runtimePathLanguages = profiles,
            sessionName = "${module.name} (host)",
        ))
  }

  /** Deploys the module's binary to [serial] and starts a debug session against it. */
  private suspend fun start(
      configuration: SoongTestRunConfiguration,
      serial: String,
  ): XSessionStartedResult {
    val moduleName = configuration.moduleName ?: throw ExecutionException("No module is set.")
    val module =
        readAction { (configuration.kind() as? ModuleKind.DeviceBinary)?.module }
            ?: throw ExecutionException("'$moduleName' is not a device binary module.")
    val adbSession = NativeBinaryRunState.projectAdbSession(project)
    // Resolved once and reused for both deploy and launch.
    val commands = resolveLaunch(project, configuration, serial)
    // The device ABIs feed both target resolution and lldb-server staging.
    val deviceInfo = NativeTestDeployer(adbSession).describe(serial)
    val selection =
        DapTargetSelection(DapTargetId("asfp", module.name), mapOf(
            "machine" to NativeTestMachine.DEVICE.id,
            "deviceAbis" to deviceInfo.abis.joinToString(","),
            "deviceId" to serial,
            "localBinary" to commands.localBinary.toString(),
        ))
    val resolved = DapTargets.getInstance(project).resolve(selection, DapRequestKind.LAUNCH)
    resolved.diagnostics.firstOrNull { it.severity == DapDiagnostic.Severity.ERROR }
        ?.let { throw ExecutionException(it.render()) }
    val artifact =
        resolved.artifact ?: throw ExecutionException("No binary was resolved for '${module.name}'.")
    val symbols =
        artifact.symbolFile
            ?: throw ExecutionException("No symbol file was resolved for '${module.name}'.")
    val devicePlatform =
        resolved.platform as? DapExecutionPlatform.Device
            ?: throw ExecutionException("Expected a device platform for '${module.name}'.")
    // Deploys the binary and stages lldb-server in parallel; a staged server is unstaged if either fails.
    val staged =
        deployAndStageConcurrently(
            deployBlock = { deploy(adbSession, commands) },
            stageBlock = {
              LldbServerStaging.stage(
                  project, adbSession, devicePlatform, deviceInfo.abis, module.name, cleanupAdbSession)
            },
            unstageOnFailure = { it.unstageInBackground() },
        )
            .second
    // From here until [bindToSession], the staged lldb-server is owned by this method and must be
    // unstaged on failure.
    val fresh =
        try {
          val adapter = LldbBuiltinAdapterDescriptor()
          val target =
              DapRequestTarget.Launch(
                  cwd = commands.remoteDir,
                  stopOnEntry = true,
                  languageProfileId = module.language.profileId,
                  executionPlatform = staged.platform,
              )
          val args =
              DapSessions.effectiveRequestArgs(
                  adapter = adapter,
                  target = target,
                  imported = resolved.requestArgsFor(adapter.requestDialect),
                  template = configuration.requestTemplate(),
              )
          applyLaunchInvocation(args, configuration, symbols, commands)
          val profile = dapRegistry.profileFor(module.language.profileId)
          val profiles = NativeTestLanguage.entries.map { dapRegistry.profileFor(it.profileId) }
          DapSessions.startSession(
              project,
              DapSessionSpec(
                  adapter = adapter,
                  language = profile,
                  requestArgs = args,
                  target = target,
                  runtimePathLanguages = profiles,
                  sessionName = "${module.name} ($serial)",
              ),
          )
        } catch (t: Throwable) {
          // Session start failed after staging succeeded; unstages so lldb-server is not left on
          // the device.
          staged.unstageInBackground()
          throw t
        }
    // Logs the library summary and echoes it to the debug console.
    val summary = commands.librarySummaryLine()
    thisLogger().info(summary)
    fresh.session.consoleView?.print(summary + "\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    // Ties the staged lldb-server to the lifetime of the debug session.
    staged.bindToSession(fresh.session)
    return fresh
  }

  companion object {
    private const val LD_LIBRARY_PATH = "LD_LIBRARY_PATH"
    private const val SYMBOLS_DIR = "symbols"

    /** Upper bound on concurrent file pushes in [deploy]. */
    private const val MAX_CONCURRENT_TRANSFERS = 8

    /** Mode given to the pushed binary. */
    private const val EXECUTABLE_MODE_BITS = 0b0_000_111_101_101 // 755 octal = rwxr-xr-x

    /**
     * Used only to compare the device mode with [EXECUTABLE_MODE_BITS], ignoring the file-type
     * bits.
     */
    private const val PERMISSION_BITS_MASK = 0b0_000_111_111_111 // 777 octal

    /**
     * Top-level directories under a product-out directory that mirror device partitions, plus the
     * `symbols` mirror of unstripped files.
     */
    private val PARTITION_ROOT_DIRS =
        setOf("system", "system_ext", "product", "vendor", "odm", "apex", SYMBOLS_DIR)

    /**
     * Runs [deployBlock] and [stageBlock] concurrently. If either fails, the staged value, if any,
     * is passed to [unstageOnFailure] and the failure is rethrown.
     */
    internal suspend fun <D, S> deployAndStageConcurrently(
        deployBlock: suspend () -> D,
        stageBlock: suspend () -> S,
        unstageOnFailure: (S) -> Unit,
    ): Pair<D, S> {
      // Set only once [stageBlock] returns, from another coroutine. If staging itself fails or is
      // cancelled, nothing is unstaged here.
      val stagedRef = AtomicReference<S?>()
      return try {
        coroutineScope {
          val deployed = async { deployBlock() }
          val staged = async { stageBlock().also { stagedRef.set(it) } }
          // If either block fails, [coroutineScope] cancels the other one before the catch below
          // runs.
          deployed.await() to staged.await()
        }
      } catch (t: Throwable) {
        // Covers the case where staging finished but deploy failed; the staged value is released
        // before rethrowing.
        stagedRef.get()?.let(unstageOnFailure)
        throw t
      }
    }

    /**
     * Pushes the binary and its local libraries to the device after setting up the remote
     * directory and pruning stale files, then fixes the binary's mode if needed.
     */
    @VisibleForTesting
    internal suspend fun deploy(adbSession: AdbSession, commands: NativeBinaryCommands) {
      val selector = DeviceSelector.fromSerialNumber(commands.serial)

      // Setup and prune run as one shell command, chained with `&&`.
      val setupAndPruneCommand =
          (commands.deviceSetUpCommands(cleanRemoteDir = false) +
                  commands.devicePruneStaleFilesCommand())
              .joinToString(" && ")
      // A non-zero exit throws before any file is pushed.
      deployShell(adbSession, selector, commands, setupAndPruneCommand)

      // The binary comes first and is the only transfer marked executable.
      val transfers = buildList {
        add(TransferSpec(commands.localBinary, commands.remoteBinary, executable = true))
        commands.localLibraries.forEach { library ->
          add(
              TransferSpec(
                  library, "${commands.remoteDir}/${library.fileName}", executable = false))
        }
      }
      val binaryNeedsChmod = AtomicBoolean(false)
      // At most [MAX_CONCURRENT_TRANSFERS] pushes run at once; the rest wait for a permit.
      val transferSemaphore = Semaphore(MAX_CONCURRENT_TRANSFERS)
      // Returns only after every push ends; one failing push cancels the others and skips chmod
      // and eviction.
      coroutineScope {
        transfers.forEach { transfer ->
          launch {
            transferSemaphore.withPermit {
              val chmodNeeded =
                  syncSendIfChanged(
                      adbSession, selector, transfer.localPath, transfer.remotePath, transfer.executable)
              if (transfer.executable && chmodNeeded) binaryNeedsChmod.set(true)
            }
          }
        }
      }
      // Runs after all pushes, so chmod applies to the final file.
      if (binaryNeedsChmod.get()) {
        deployShell(adbSession, selector, commands, commands.deviceChmodCommand())
      }

      // Runs only after every push has succeeded.
      if (commands.localLibraries.isNotEmpty()) {
        NativeBinaryArtifacts.evictDeviceLibraries(
            adbSession, commands.serial, commands.localLibraries.map { library -> library.fileName.toString() })
      }
    }

    /**
     * Pushes [localPath] to [remotePath] unless the device already has a file of the same size and
     * the same whole-second mtime. The device's mtime is compared in whole seconds, dropping
     * sub-second differences.
     *
     * @return `true` if the file was pushed, or if it was skipped while [executable] and its mode
     *   on the device is not 755.
     */
    internal suspend fun syncSendIfChanged(
        adbSession: AdbSession,
        selector: DeviceSelector,
        localPath: Path,
        remotePath: String,
        executable: Boolean = false,
    ): Boolean {
      // Local size and whole-second mtime, read on the IO dispatcher; negative values mean unknown.
      val (localSize, localMtimeMillis) =
          withContext(Dispatchers.IO) {
            try {
              // Truncates to whole seconds because the device mtime is compared the same way; for
              // example, 1700000123456 ms becomes 1700000123000. Failing to read the size or mtime
              // yields -1, which forces a push.
              Files.size(localPath) to Files.getLastModifiedTime(localPath).toMillis() / 1000 * 1000
            } catch (e: IOException) {
              -1L to -1L
            }
          }
      val deviceStat =
          if (localSize < 0 || localMtimeMillis < 0) {
            null
          } else {
            try {
              // Any stat failure other than cancellation counts as a missing file, which leads to
              // a push. Cancellation is rethrown so the coroutine still stops.
              adbSession.deviceServices.syncStat(selector, remotePath)
            } catch (ce: CancellationException) {
              throw ce
            } catch (t: Throwable) {
              null
            }
          }
      val sameSize = deviceStat != null && deviceStat.size == localSize
      // `remoteFileMode.modeBits == 0` signals a stat reply with mode=0 (file typically doesn't
      // exist). Treats the dest as absent even when size+mtime match.
      val isFile =
          deviceStat != null && deviceStat.remoteFileMode.modeBits != 0
      // Reuse a prior push from
      // an earlier cold-start instead of transfering on each one.
      val mtime = deviceStat?.lastModified
      // The device mtime is truncated the same way as the local one, so a file pushed earlier with
      // the truncated local mtime matches on the next run.
      val sameMtime = mtime != null && mtime.toMillis() / 1000 * 1000 == localMtimeMillis
      val identical = isFile && sameSize && sameMtime
      // The mask keeps only the permission bits. For example, a mode of 0o100755 becomes 0o755 and
      // matches, while 0o100644 becomes 0o644 and needs chmod.
      val modeAlreadySet =
          !executable || (deviceStat != null &&
              (deviceStat.remoteFileMode.modeBits and PERMISSION_BITS_MASK) ==
                  EXECUTABLE_MODE_BITS)
      // An identical file is not re-pushed. It still asks for chmod only when it is the executable
      // and its mode is not 755; a library always returns false here.
      if (identical) return !modeAlreadySet
      // Sends the truncated local mtime so the next [syncSendIfChanged] can compare it against the
      // device mtime.
      val lastModified = if (localMtimeMillis >= 0) FileTime.fromMillis(localMtimeMillis) else null
      val fileMode =
          if (executable) RemoteFileMode.fromModeBits(EXECUTABLE_MODE_BITS)
          else RemoteFileMode.DEFAULT
      adbSession.deviceServices.syncSend(selector, localPath, remotePath, fileMode, lastModified)
      // A push always reports true, so in [deploy] a pushed binary always triggers the chmod
      // command after all transfers finish.
      return true
    }

    /**
     * Points the launch request at the pushed binary and [symbols]. `LD_LIBRARY_PATH` starts with
     * the remote directory, followed by the template's and the configuration's values, with blank
     * and duplicate entries dropped.
     */
    @VisibleForTesting
    internal fun applyLaunchInvocation(
        args: MutableMap<String, Any?>,
        configuration: SoongTestRunConfiguration,
        symbols: Path,
        commands: NativeBinaryCommands,
    ) {
      val programVars = configuration.programEnvironment.vars
      val importedLdLibraryPath =
          (args["env"] as? Map<*, *>)?.get(LD_LIBRARY_PATH) as? String
      val configLdLibraryPath = programVars[LD_LIBRARY_PATH]
      // Whole values are filtered and deduplicated, with no splitting on `:`. For example,
      // remoteDir "/r", imported "/r" and config "/vendor/lib64" give "/r:/vendor/lib64".
      val ldLibraryPath =
          listOfNotNull(commands.remoteDir, importedLdLibraryPath, configLdLibraryPath)
              .filter { it.isNotBlank() }
              .distinct()
              .joinToString(":")
      // Replaces any `LD_LIBRARY_PATH` from the configuration with the merged value, since the
      // right-hand pair wins.
      val mergedEnvironment = programVars + (LD_LIBRARY_PATH to ldLibraryPath)
      NativeTestLaunchArgs.applyDeviceInvocation(
          args,
          symbols,
          commands.remoteBinary,
          commands.remoteDir,
          mergedEnvironment,
          null,
          configuration.programArgs,
          localLibrarySearchPaths(symbols, commands),
      )
    }

    @VisibleForTesting
    internal fun localLibrarySearchPaths(
        symbols: Path,
        commands: NativeBinaryCommands,
        productOut: Path? = commands.productOut
                ?: inferProductOut(commands.localBinary, symbols, commands.localLibraries),
    ): List<Path> {
      // With no local libraries, nothing is searched, even when a product-out directory is known.
      if (commands.localLibraries.isEmpty()) return emptyList()

      val paths = mutableListOf<Path>()
      for (libraryPath in commands.localLibraries) {
        // A library path with no parent adds nothing.
        val libraryDir = libraryPath.parent ?: continue
        // Map `<productOut>/X` to its unstripped twin at `<productOut>/symbols/X`, listed before
        // the library's own directory.
        if (productOut != null && libraryDir.startsWith(productOut)) {
          // For example, productOut /out/product/x and libraryDir /out/product/x/system/lib64 add
          // /out/product/x/symbols/system/lib64 first, then /out/product/x/system/lib64.
          val relPath = productOut.relativize(libraryDir)
          // Avoids a `<productOut>/symbols/symbols/...` path.
          if (relPath.nameCount > 0 && relPath.getName(0).toString() != SYMBOLS_DIR) {
            paths.add(productOut.resolve(SYMBOLS_DIR).resolve(relPath))
          }
        }
        paths.add(libraryDir)
      }
      // [distinct] keeps the first occurrence, so a symbols directory stays ahead of the matching
      // stripped directory.
      return paths.distinct()
    }

    /**
     * Derives the product-out directory (`.../product/<name>`) from where [symbols] lies relative
     * to [localBinary], or else from the first binary or library path that has a partition root
     * right below a directory whose parent is named `product`.
     *
     * Returns `null` if neither matches.
     */
    private fun inferProductOut(
        localBinary: Path,
        symbols: Path,
        localLibraries: List<Path> = emptyList(),
    ): Path? {
      // When [symbols] lies at `<some-ancestor>/symbols/<localBinary-relative>`, the product-out
      // directory is `<some-ancestor>`.
      var candidate: Path? = localBinary.parent
      // For example, localBinary /out/product/x/system/bin/foo and symbols
      // /out/product/x/symbols/system/bin/foo fail at /out/product/x/system/bin, with rel "foo",
      // and match at /out/product/x, with rel "system/bin/foo".
      while (candidate != null && candidate.nameCount < localBinary.nameCount) {
        val rel = localBinary.subpath(candidate.nameCount, localBinary.nameCount)
        if (symbols == candidate.resolve(SYMBOLS_DIR).resolve(rel)) return candidate
        candidate = candidate.parent
      }
      // Otherwise look for a segment from [PARTITION_ROOT_DIRS] directly below `product/<name>/`,
      // walking up from each path's parent directory.
      for (path in listOf(localBinary) + localLibraries) {
        var dir: Path? = path.parent
        // For example, /out/product/x/vendor/lib/a.so stops at dir /out/product/x, because the
        // segment below it is "vendor" and its parent is named "product".
        while (dir != null && dir.nameCount < path.nameCount) {
          if (path.subpath(dir.nameCount, dir.nameCount + 1).toString() in PARTITION_ROOT_DIRS &&
              dir.parent?.fileName?.toString() == "product") return dir
          dir = dir.parent
        }
      }
      return null
    }

    fun getInstance(project: Project): NativeBinaryDebugLauncher =
        project.service<NativeBinaryDebugLauncher>()

    /**
     * Runs [command] on the device. On a non-zero exit, throws an [ExecutionException] naming the
     * command, the serial, the exit code and the trimmed stderr (stdout if stderr is blank). Used
     * for the batched setup + prune and for chmod.
     */
    private suspend fun deployShell(
        adbSession: AdbSession,
        selector: DeviceSelector,
        commands: NativeBinaryCommands,
        command: String,
    ) {
      val result = adbSession.deviceServices.shellAsText(selector, command)
      if (result.exitCode != 0) {
        val stderr = result.stderr.ifBlank { result.stdout }
        throw ExecutionException(
            "'$command' failed on ${commands.serial} (exit ${result.exitCode}): ${stderr.trim()}")
      }
    }

    /**
     * `executable` marks the binary, which is pushed with mode 755 and may need chmod afterwards.
     */
    internal data class TransferSpec(
        val localPath: Path,
        val remotePath: String,
        val executable: Boolean,
    )
  }
}
