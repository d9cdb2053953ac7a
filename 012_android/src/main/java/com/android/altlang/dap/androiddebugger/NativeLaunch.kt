package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.run.dapRegistry
import com.android.altlang.dap.core.session.DapSessions
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapTargetKind
import com.android.altlang.dap.targets.DapTargets
import com.android.altlang.lldb.resolveTargetAbi
import com.android.altlang.lldb.toDapArch
import com.android.ddmlib.Client
import com.android.sdklib.devices.Abi
import com.intellij.execution.ExecutionException
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.util.concurrent.CancellationException

const val CPP_LANGUAGE_ID = "cpp"

private val log = Logger.getInstance(NativeDebugLauncher::class.java)

/**
 * The process name a device query resolves against: the package, else the client description.
 * Throws [ExecutionException] when neither is known.
 */
val Client.processName: String
  get() =
    clientData.packageName
      ?: clientData.clientDescription
      ?: throw ExecutionException("Could not resolve the package name of process ${clientData.pid}")

/**
 * The execution platform of a device process: the device's serial, plus the given ABI mapped to a
 * DAP architecture (empty when there is none).
 */
internal fun devicePlatform(client: Client, abi: Abi?): DapExecutionPlatform.Device =
  DapExecutionPlatform.Device(
    deviceId = client.device.serialNumber,
    transport = "adb",
    os = "android",
    arch = abi?.toDapArch() ?: "",
  )

/**
 * The identity query for a device process, naming it by PID and process name and looking for
 * APP targets only.
 */
internal fun processIdentifyQuery(
  client: Client,
  platform: DapExecutionPlatform,
  launchContext: Any?,
): DapIdentifyQuery = DapIdentifyQuery(
  ref = DapProcessRef.Pid(
    pid = client.clientData.pid,
    name = client.processName,
    session = null,
    platform = platform,
  ),
  kinds = setOf(DapTargetKind.APP),
  launchContext = launchContext,
)

/**
 * Identifies [client] to a target and the languages that target speaks.
 *
 * Returns null when identification misses. Identity stays best-effort: a query failure is logged
 * and yields null instead of aborting the caller; cancellation is rethrown.
 */
suspend fun identifyProcess(
  targets: DapTargets,
  client: Client,
  launchContext: Any?,
): ProcessIdentity? {
  val device = client.device
  val abi = resolveTargetAbi(client.clientData.abi, device.abis)
  // Built outside the try, so a process with neither package name nor description fails with
  // ExecutionException instead of yielding null.
  val query = processIdentifyQuery(client, devicePlatform(client, abi), launchContext)
  return try {
    // A missed identification returns null here and skips both the language lookup and the
    // warning.
    val match = targets.identify(query) ?: return null
    // Fall back to no languages when the matched target can't be looked up.
    val languages = targets.lookup(match.selection.targetId)?.languageIds.orEmpty()
    ProcessIdentity(match, languages)
  } catch (error: CancellationException) {
    // Must precede the Exception catch, which would otherwise log a cancelled coroutine and return
    // null in place of cancelling.
    throw error
  } catch (error: Exception) {
    log.warn("Could not identify process ${client.processName}", error)
    null
  }
}

/**
 * Whether the project has an enabled line breakpoint in a native source file. A file counts as
 * native when one of the language profiles of the builtin LLDB adapter reports it as debuggable;
 * without such profiles the answer is false.
 */
suspend fun hasEnabledNativeLineBreakpoint(project: Project): Boolean {
  val nativeFileTypes =
    dapRegistry.profilesForAdapter(LldbBuiltinAdapterDescriptor().id)
  // With no profiles no file can be native, so the read action and breakpoint scan are skipped.
  if (nativeFileTypes.isEmpty()) return false
  // Breakpoint and virtual file lookups run under read access.
  return readAction {
    // A breakpoint whose file URL no longer resolves yields null, which is not true, so it is
    // skipped.
    XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints.any { breakpoint ->
      breakpoint is XLineBreakpoint &&
        breakpoint.isEnabled &&
        VirtualFileManager.getInstance().findFileByUrl(breakpoint.fileUrl)
          ?.let { file -> nativeFileTypes.any { it.isDebuggable(file) } } == true
    }
  }
}

/**
 * Composes a launch's attach arguments: the launch template is parsed, its `PID` placeholders are
 * resolved to [pid], its changes are applied onto [targetDefaults], and the result plus the
 * template's non-null replaced values go through [DapSessions.effectiveRequestArgs].
 */
fun composeLaunchArgs(
  descriptor: DapAdapterDescriptor,
  target: DapRequestTarget,
  targetDefaults: Map<String, Any?>,
  templateJson: String?,
  pid: Int,
): MutableMap<String, Any?> {
  // Only the `PID` token gets a value, e.g. 4321; every other token is handed null.
  val changes = parseTemplateChanges(templateJson).expand { token ->
    if (token == "PID") pid else null
  }
  val args = changes.applyTo(targetDefaults)
  val userOverrides = changes.replaced.filterValues { it != null }
  // Applied last so a stopOnEntry from the template, defaults or effective args wins; a key mapped
  // to null is still set to false.
  return DapSessions.effectiveRequestArgs(descriptor, target, args, userOverrides).apply {
    // Don't stop on entry unless the arguments already ask for it.
    putIfAbsent("stopOnEntry", false)
  }
}

/**
 * Parses the launch template. A missing template, or one that fails to parse (which is logged),
 * yields [LaunchTemplateChanges.NONE].
 */
fun parseTemplateChanges(templateJson: String?): LaunchTemplateChanges {
  val parsed = templateJson
    ?.let { runCatching { LaunchTemplateChanges.parse(it) } }
    ?.onFailure { log.warn("Ignoring unparseable native debugger launch template", it) }
    ?.getOrNull()
  // A null template and a failed parse end up the same.
  return parsed ?: LaunchTemplateChanges.NONE
}
