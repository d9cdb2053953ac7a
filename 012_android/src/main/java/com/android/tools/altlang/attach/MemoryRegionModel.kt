/*
 * Backs a three-column Swing table listing the ELF-like memory mappings of the process selected on
 * an online, rooted device. A derived deviceProcess property combines the device and process
 * selections. When it moves to a new process, the listener cancels the previous child scope,
 * clears per-process state and starts a new scope. That scope looks up the process context, builds
 * a symbol resolver and refreshes the regions. Background work fills the shared concurrent maps
 * allRegions, fileStatus, symbolResolutions and containerMappingCache. doAssignFilterRegions reads
 * those maps to build the rows, and assignFilterRegions lets only the latest rebuild request
 * proceed. Each change to regions fires tableChanged on every registered listener, and companion
 * helpers format rows for copying or as a configuration document.
 */
package com.android.tools.altlang.attach

import com.android.altlang.dap.adapterkit.image.NativeImageIdentity
import com.android.altlang.dap.androiddebugger.AndroidDapAttachOrchestrator
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.symbols.DapImageRef
import com.android.altlang.dap.core.symbols.DapSymbolResolution
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.altlang.dap.core.symbols.DapSymbolStep
import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapTargetKind
import com.android.altlang.dap.targets.DapTargets
import com.android.ddmlib.AndroidDebugBridge
import com.android.sdklib.devices.Abi
import com.android.tools.altlang.attach.device.MemoryRegion
import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryRegionFetcher
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.refreshProcessMemoryRegions as refreshProcessMemoryRegionsBody
import com.android.tools.altlang.attach.process.impl.applicationPath
import com.android.tools.altlang.attach.process.impl.pid
import com.android.tools.altlang.attach.process.impl.getProcessClientFromProcessInfo
import com.android.tools.idea.adb.AdbService
import com.google.gson.GsonBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Icon
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener
import javax.swing.table.TableModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** UI element for listing the currently-mapped memory regions in a process. */
class MemoryRegionModel(
  internal val log: Logger,
  private val parentScope: CoroutineScope,
  propertyGraph: PropertyGraph,
  internal val memoryRegionFetcher: ProcessMemoryRegionFetcher,
  internal val memoryReader: ProcessMemoryReader,
  private val processModel: ProcessModel,
  deviceModel: DeviceModel,
  val project: Project,
) : TableModel {
  /**
   * Cached outcome of checking a mapping: either an ELF reachable under effectivePathname, or
   * NotElf.
   */
  sealed interface ContainerResolution {
    data class Elf(val effectivePathname: String) : ContainerResolution

    object NotElf : ContainerResolution
  }

  /**
   * Keyed by device serial, pid, pathname and offset, so the same container mapped at another
   * offset or in another process gets its own entry.
   */
  internal data class ContainerMappingKey(
    val serialNumber: String,
    val pid: Int,
    val pathname: String,
    val offset: ULong,
  )

  /**
   * Entries for a serial and pid are removed when that pid leaves allProcesses or that process is
   * deselected, and the whole map is cleared when no process is selected.
   */
  internal val containerMappingCache = ConcurrentHashMap<ContainerMappingKey, ContainerResolution>()

  /**
   * Status and symbol results are keyed per device and pathname, not per pid, so identical library
   * paths share one entry until the maps are cleared on a selection change.
   */
  internal data class FileKey(
    val serialNumber: String,
    val pathname: String,
  )

  /**
   * What kind of value a memory region holds.  The value can be an unreadable
   * region, an element that doesn't look like an ELF, an ELF, a real ELF with image identity,
   * or just something that looks like an ELF.
   */
  sealed class MemoryRegionStatus {
    object Unreadable: MemoryRegionStatus()
    object NotElf: MemoryRegionStatus()
    object LooksLikeElf: MemoryRegionStatus()
    object Elf : MemoryRegionStatus()
    /**
     * Rows with is32Bit show "32-Bit" in the Build ID column instead of a build ID prefix.
     */
    class ElfWithIdentity(val identity: NativeImageIdentity, val is32Bit: Boolean): MemoryRegionStatus()

    /**
     * Only Elf and ElfWithIdentity count; LooksLikeElf is false even though doAssignFilterRegions
     * still lists it. The when is exhaustive over the sealed class, so a new subclass must be
     * added here.
     */
    fun isElf():Boolean {
      return when (this) {
        is ElfWithIdentity -> true
        Elf -> true
        LooksLikeElf -> false
        Unreadable -> false
        NotElf -> false
      }
    }
  }

  /**
   * Each assignFilterRegions call increments this and hands the new number to its launched job, so
   * later requests always carry larger numbers.
   */
  internal val updateCounter = AtomicInteger(0)

  /**
   * The defaults "" and -1 make up NO_CURRENT_PROCESS, and data-class equality means any
   * CurrentProcess("", -1) equals that sentinel.
   */
  data class CurrentProcess(val device: String = "", val pid: Int = -1)

  companion object {
    private val NO_CURRENT_PROCESS: CurrentProcess = CurrentProcess()

    // Passed as the kinds of every DapIdentifyQuery built by identifyQueryFor.
    private val IMAGE_TARGET_KINDS: Set<DapTargetKind> =
      setOf(DapTargetKind.LIBRARY, DapTargetKind.EXECUTABLE, DapTargetKind.TEST)

    // For example, "/system/lib64/libc.so" gives true, "[stack]" gives false, "[vdso]" gives true,
    // and "/dev/ashmem" gives false. For "/data/app/base.apk!/lib/arm64/libfoo.so" only "base.apk"
    // is checked, so it gives true. "boot.oat (deleted)" is stripped and lowercased to "boot.oat",
    // so it gives false. An empty path gives false.
    fun isElfCandidatePath(pathname: String): Boolean {
      if (pathname.isEmpty()) {
        return false
      }
      if (pathname.startsWith("/dev/")) {
        return false
      }
      if (pathname.startsWith("[") && pathname != "[vdso]") {
        return false
      }
      val bang = pathname.indexOf('!')
      val container = if (bang >= 0) pathname.substring(0, bang) else pathname
      val clean = container.substringBefore(" (deleted)").lowercase()
      return !(clean.endsWith(".art") ||
        clean.endsWith(".oat") ||
        clean.endsWith(".vdex") ||
        clean.endsWith(".ttf") ||
        clean.endsWith(".otf"))
    }

    // Only the text before the first '!' is checked, ignoring case. For example,
    // "base.APK!/lib/x.so" gives true and "libc.so" gives false.
    fun isContainerPath(pathname: String): Boolean {
      val container = pathname.substringBefore('!')
      return container.endsWith(".apk", ignoreCase = true) ||
        container.endsWith(".apex", ignoreCase = true) ||
        container.endsWith(".zip", ignoreCase = true) ||
        container.endsWith(".jar", ignoreCase = true)
    }

    // Branch order matters here. A row with hasSymbols but no symbolPaths gives "Resolved". The
    // tooltip "Could not resolve symbols." set by doAssignFilterRegions hits the startsWith branch
    // and comes back without the period. An Elf row with no tooltip or resolution falls through to
    // its disposition, "Reading...".
    fun formatResolutionSummary(row: MemoryRegionRow): String {
      return when {
        row.hasSymbols && row.symbolPaths.isNotEmpty() -> row.symbolPaths.joinToString("; ") { it.absolutePath }
        row.hasSymbols -> "Resolved"
        row.tooltip == "Resolving symbols..." -> "Resolving symbols..."
        !row.hasSymbols && (row.resolution != null || row.tooltip.startsWith("Could not resolve symbols")) ->
          "Could not resolve symbols"
        row.tooltip.isNotEmpty() -> row.tooltip
        else -> row.buildIdDisposition
      }
    }

    // Produces tab-separated pathname, build ID and summary. The build ID is the full one from the
    // resolution if present, otherwise the displayed disposition, which may be an 8-character
    // prefix or a placeholder.
    fun formatRowForCopy(row: MemoryRegionRow): String {
      val buildId = row.resolution?.buildId ?: row.buildIdDisposition
      val summary = formatResolutionSummary(row)
      return "${row.pathname}\t$buildId\t$summary"
    }

    // Produces one line per row; an empty list gives an empty string.
    fun formatRowsForCopy(rows: List<MemoryRegionRow>): String {
      return rows.joinToString("\n") { formatRowForCopy(it) }
    }

    // Builds a block of "//" lines describing the library, its build ID, resolved symbol files and
    // resolution steps, followed by the pretty-printed JSON of the row's evaluated arguments.
    fun createConfigurationDocument(row: MemoryRegionRow): String {
      val lines = mutableListOf<String>()
      lines.add("// Library: ${row.pathname}")
      // Placeholder dispositions are not real build IDs
      val buildId = row.resolution?.buildId
        ?: row.buildIdDisposition.takeIf {
          it != "None" && it != "32-Bit" && it != "-" && it != "Reading..." && it != "Reading."
        }
      // A truncated 8-character disposition passes the placeholder filter and is printed as the
      // build ID.
      if (buildId != null) {
        lines.add("// Build ID: $buildId")
      }
      if (row.symbolPaths.isNotEmpty()) {
        lines.add("//")
        lines.add("// Resolved symbols:")
        for (symbolPath in row.symbolPaths) {
          lines.add("//   ${symbolPath.absolutePath}")
        }
      }
      lines.add("//")
      lines.add("// Resolution steps:")
      val steps = row.resolution?.steps.orEmpty()
      if (steps.isEmpty()) {
        lines.add("//   No resolution steps recorded.")
      } else {
        for (step in steps) {
          // Probed steps list the candidate tried and its outcome. External steps are only
          // described and marked as not simulated.
          when (step) {
            is DapSymbolStep.Probed ->
              lines.add("//   ${step.source}: ${step.candidate} \u2014 ${step.outcome}")
            is DapSymbolStep.External ->
              lines.add("//   ${step.source}: ${step.description} (not simulated)")
          }
        }
        // This note is added only when at least one step was recorded and the resolution is not
        // exact.
        if (row.resolution?.exact == false) {
          lines.add("//   An external lookup may change this.")
        }
      }
      lines.add("//")
      lines.add("// Evaluated ${row.dialect} configuration:")
      // disableHtmlEscaping keeps characters such as '<', '>' and '=' literal in the JSON. Empty
      // arguments skip Gson and give "{}".
      val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
      val configJson: String = if (row.evaluatedArgs.isNotEmpty()) gson.toJson(row.evaluatedArgs) else "{}"
      lines.add(configJson)
      return lines.joinToString("\n")
    }
  }

  /**
   * Keyed by CurrentProcess; doAssignFilterRegions reads only the entry for the current
   * deviceProcess value.
   */
  internal val allRegions =
    ConcurrentHashMap<CurrentProcess, List<MemoryRegion>>()

  /**
   * Missing entries keep a mapping out of the table, because doAssignFilterRegions skips regions
   * with no status.
   */
  internal val fileStatus =
    ConcurrentHashMap<FileKey, MemoryRegionStatus>()
  /**
   * A missing entry for an ElfWithIdentity path makes its row show "Resolving symbols...".
   */
  internal val symbolResolutions =
    ConcurrentHashMap<FileKey, DapSymbolResolution>()

  /**
   * hasSymbols defaults to whether symbolPaths is non-empty, but doAssignFilterRegions passes it
   * from the resolution. dialect and evaluatedArgs snapshot the model's values when the row is
   * built, for use by createConfigurationDocument.
   */
  data class MemoryRegionRow(
    val pathname: String,
    val buildIdDisposition: String,
    val symbolPaths: List<File> = emptyList(),
    val hasSymbols: Boolean = symbolPaths.isNotEmpty(),
    val tooltip: String = "",
    val resolution: DapSymbolResolution? = null,
    val dialect: String = "lldb-dap",
    val evaluatedArgs: Map<String, Any?> = emptyMap(),
  )
  /**
   * Holds the sorted, filtered rows that the TableModel methods read; each change notifies every
   * listener.
   */
  val regions: GraphProperty<List<MemoryRegionRow>> = propertyGraph.property(emptyList())

  /**
   * When both toggles are on every row shows, and when both are off the table is empty; a change
   * triggers a rebuild.
   */
  val showResolvedLibraries: GraphProperty<Boolean> = propertyGraph.property(true)

  val showUnresolvedLibraries: GraphProperty<Boolean> = propertyGraph.property(true)

  /**
   * Volatile because resolveSymbolResolver writes it from a coroutine while rebuilds read it. It
   * is reset to "lldb-dap" whenever the selection clears or changes.
   */
  @Volatile
  var currentDialect: String = "lldb-dap"
    internal set

  @Volatile
  var currentEvaluatedArgs: Map<String, Any?> = emptyMap()
    internal set

  /**
   * Reset to localHost on selection changes. identifyQueryFor uses it only when it is a Device
   * whose id matches the current serial.
   */
  @Volatile
  internal var currentPlatform: DapExecutionPlatform = DapExecutionPlatform.localHost()

  data class SelectedProcessContext(
    val platform: DapExecutionPlatform.Device,
    val abi: Abi,
    val apiLevel: Int?,
    val pid: Int? = null,
  )

  /**
   * Cleared on selection changes. identifyQueryFor prefers it when its platform id matches the
   * current device serial.
   */
  @Volatile
  internal var currentProcessContext: SelectedProcessContext? = null

  /**
   * Plain set, so adding the same listener twice registers it once.
   */
  private val listeners : MutableSet<TableModelListener> = mutableSetOf<TableModelListener>()
  private val deviceProcess: GraphProperty<CurrentProcess> = propertyGraph.property(NO_CURRENT_PROCESS)
  /**
   * Child scope for the current selection; cancelling it stops the async and launch jobs started
   * for that selection.
   */
  internal var currentJobScope: CoroutineScope? = null
  /**
   * Guards updateJob so that incrementing the counter, cancelling the old job and storing the new
   * job happen as one step.
   */
  private val lock = Object()
  private var updateJob: Job? = null

  init {
    showResolvedLibraries.afterChange { assignFilterRegions() }
    showUnresolvedLibraries.afterChange { assignFilterRegions() }

    // Prunes container cache entries for pids no longer in the process list, but only on the
    // selected device; with no device selected nothing is removed.
    processModel.allProcesses.afterChange { updated ->
      val activePids = updated.map { it.pid }.toSet()
      val currentDevice = deviceModel.selectedDevice.get()
      if (currentDevice != null) {
        containerMappingCache.entries.removeIf { (key) ->
          key.serialNumber == currentDevice && key.pid !in activePids
        }
      }
    }

    // Also recomputes when filteredProcesses or isSelectedProcessInFilteredSet change, even though
    // the lambda reads neither; equal results are then caught by the lastDeviceProcess check.
    deviceProcess.dependsUpon(
        deviceModel.selectedDevice,
        processModel.selectedProcess,
        processModel.filteredProcesses,
        processModel.isSelectedProcessInFilteredSet,
        deviceModel.isDeviceOnline,
        deviceModel.isDeviceRooted,
      ) {
      val device = deviceModel.selectedDevice.get()
      val pid = processModel.selectedProcess.get()?.pid

      // For example, an online device that is not rooted yields NO_CURRENT_PROCESS, which empties
      // the table and clears all cached state.
      if (device != null &&
          pid != null &&
          deviceModel.isDeviceOnline.get() &&
          deviceModel.isDeviceRooted.get()
      ) {
        CurrentProcess(device, pid)
      } else {
        NO_CURRENT_PROCESS
      }
    }

    // Sends a whole-table TableModelEvent, so listeners re-read every row.
    regions.afterChange {
      for (l in listeners) {
        l.tableChanged(TableModelEvent(this))
      }
    }


    // Captured by the listener below and only touched there; it remembers which process the
    // current fetch belongs to.
    var lastDeviceProcess: CurrentProcess? = null
    // Rows are rebuilt on every change, even when the same process comes back and the fetch is
    // skipped.
    deviceProcess.afterChange({ thisDeviceProcess ->

      assignFilterRegions()

      // With nothing selected, the running job is cancelled and every cache, including all
      // container mappings, is cleared, so a later selection starts fresh.
      if (thisDeviceProcess == NO_CURRENT_PROCESS) {
        val runningScope = currentJobScope
        if (runningScope != null && runningScope.isActive) {
          log.info("No current process: canceling prior job")
          runningScope.cancel("No current process")
        }
        currentDialect = "lldb-dap"
        currentEvaluatedArgs = emptyMap()
        currentPlatform = DapExecutionPlatform.localHost()
        currentProcessContext = null
        symbolResolutions.clear()
        allRegions.clear()
        fileStatus.clear()
        containerMappingCache.clear()
        lastDeviceProcess = null
        return@afterChange
      }

      // The same device and pid as before, for example after a recomputation triggered by a filter
      // change, keeps the running fetch and its caches.
      if (thisDeviceProcess == lastDeviceProcess) {
        return@afterChange
      }

      val serialNumber = thisDeviceProcess.device

      val currentScope = currentJobScope
      if (currentScope != null && currentScope.isActive ) {
        // There is a prexisting job
        log.info("Switched device or process: canceling prior job")
        currentScope.cancel("Switched device or process")
      }

      // On a switch between two real processes, only the previous process's container mappings are
      // dropped; the other maps are cleared in full.
      if (lastDeviceProcess != null) {
        currentDialect = "lldb-dap"
        currentEvaluatedArgs = emptyMap()
        currentPlatform = DapExecutionPlatform.localHost()
        currentProcessContext = null
        symbolResolutions.clear()
        allRegions.clear()
        fileStatus.clear()
        // Because lastDeviceProcess is a captured var, Kotlin cannot smart-cast it inside the
        // lambda, so !! is needed even though it was null-checked above.
        containerMappingCache.entries.removeIf { (key) ->
          key.serialNumber == lastDeviceProcess!!.device && key.pid == lastDeviceProcess!!.pid
        }
      }
      // Recorded before launching, so a repeat of this value returns early above.
      lastDeviceProcess = thisDeviceProcess

      val pid = thisDeviceProcess.pid


      // Because this is a child of parentScope, cancelling parentScope also stops this selection's
      // work.
      val thisOperationJob = parentScope.childScope("ASfP Memory Region Fetcher")
      currentJobScope = thisOperationJob

      // Selection details are captured here, before any coroutine starts, so later selection
      // changes cannot alter them. With no process they become empty strings or null.
      val selectedProcess = processModel.selectedProcess.get()
      val processName = selectedProcess?.fields?.get(ProcessInfo.Field.NAME).orEmpty()
      val executablePath = selectedProcess?.let { ProcessModel.executablePathOrName(it) }.orEmpty()
      val applicationPath = selectedProcess?.applicationPath

      // The context lookup runs on IO. Its Deferred is handed to both the resolver step and the
      // refresh, so they can share one lookup.
      val processContextDeferred = thisOperationJob.async(Dispatchers.IO) {
        lookupProcessContext(serialNumber, pid, processName)
      }
      val resolverDeferred = thisOperationJob.async {
        awaitSymbolResolver(processContextDeferred, serialNumber, pid, processName, executablePath, applicationPath)
      }

      log.info("Queueing searching for memory regions in ${serialNumber} ${pid}")
      // The refresh runs in the same scope, so cancelling currentJobScope stops it together with
      // both deferreds.
      thisOperationJob.launch(Dispatchers.IO) {
        refreshRegionsCancellable(thisOperationJob, thisDeviceProcess, processContextDeferred, resolverDeferred)
      }


    })
  }

  /**
   * The first status recorded for a device and path wins, and later calls with another status are
   * ignored.
   */
  internal fun setMemoryRegionStatusIfNotSet(serialNumber: String, pathname: String, status: MemoryRegionStatus) {
    val priorStatus = fileStatus[FileKey(serialNumber, pathname)]
    if (priorStatus == null) {
      setMemoryRegionStatus(serialNumber, pathname, status)
    }
  }

  /**
   * Rows are rebuilt only when the stored value differs. ElfWithIdentity is not a data class, so
   * two instances with the same fields still count as different.
   */
  internal fun setMemoryRegionStatus(serialNumber: String, pathname: String, status: MemoryRegionStatus) {
    val priorStatus = fileStatus[FileKey(serialNumber, pathname)]
    if (status != priorStatus) {
      fileStatus[FileKey(serialNumber, pathname)] = status
      assignFilterRegions()
    }
  }

  /**
   * Assumes ARM64_V8A and an unknown API level when the device or process cannot be inspected.
   */
  internal fun fallbackProcessContext(serialNumber: String, pid: Int? = null): SelectedProcessContext {
    return SelectedProcessContext(
      platform = AndroidDapAttachOrchestrator.devicePlatform(serialNumber, Abi.ARM64_V8A),
      abi = Abi.ARM64_V8A,
      apiLevel = null,
      pid = pid,
    )
  }

  /**
   * Uses the existing ADB bridge, or waits up to 500 ms for the AdbService one; any failure there
   * gives a null bridge. singleOrNull yields no device when zero or several devices match the
   * serial. The ABI comes from resolveProcessAbi with the client's ABI. Failing that, it is the
   * first device ABI string that Abi.getEnum recognises, and failing that, ARM64_V8A.
   */
  internal suspend fun resolveSelectedProcessContext(
    serialNumber: String,
    pid: Int,
    processName: String,
  ): SelectedProcessContext = withContext(Dispatchers.IO) {
    try {
      val orchestrator = AndroidDapAttachOrchestrator(project)
      val bridge = AndroidDebugBridge.getBridge() ?: run {
        try {
          AdbService.getInstance().getDebugBridge(project).get(500, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
          null
        }
      }
      val device = bridge?.devices?.singleOrNull { it.serialNumber == serialNumber }
      val detectedAbi = (if (device != null) {
        val processInfo = ProcessInfo(
          mapOf(
            ProcessInfo.Field.PID to pid.toString(),
            ProcessInfo.Field.NAME to processName,
          ),
        )
        val processClient = runCatching { getProcessClientFromProcessInfo(device, processInfo) }.getOrNull()
        val resolvedAbi = runCatching {
          orchestrator.resolveProcessAbi(device, processClient?.clientData?.abi)
        }.getOrNull()
        resolvedAbi ?: device.abis.firstNotNullOfOrNull { Abi.getEnum(it) }
      } else {
        null
      }) ?: Abi.ARM64_V8A

      SelectedProcessContext(
        platform = AndroidDapAttachOrchestrator.devicePlatform(serialNumber, detectedAbi),
        abi = detectedAbi,
        apiLevel = device?.version?.featureLevel,
        pid = pid,
      )
    } catch (t: Throwable) {
      // Rethrowing cancellation lets the child scope stop; any other error is logged and replaced
      // by the fallback context.
      if (t is CancellationException) {
        throw t
      }
      log.warn("Failed to resolve selected process context for $serialNumber $pid", t)
      fallbackProcessContext(serialNumber, pid)
    }
  }

  /**
   * Builds a process reference and asks the orchestrator for preview arguments, then stores the
   * request dialect and launch arguments. It returns a resolver created from them, or null after
   * logging any non-cancellation error. A failure to get DapTargets passes null instead of
   * aborting.
   */
  internal suspend fun resolveSymbolResolver(
    serialNumber: String,
    pid: Int,
    processName: String,
    executablePath: String,
    applicationPath: String?,
    context: SelectedProcessContext,
  ): DapSymbolResolver? {
    try {
      val dapTargets =
        runCatching { DapTargets.getInstance(project) }.getOrNull()
      val process = DapProcessRef.Pid(
        pid = pid.toLong(),
        commandLine = executablePath,
        applicationPath = applicationPath,
        platform = context.platform,
      )
      val preview = AndroidDapAttachOrchestrator(project).resolvePreviewArgs(
        dapTargets = dapTargets,
        process = process,
        abi = context.abi,
        apiLevel = context.apiLevel,
        deviceSerial = serialNumber,
      )
      // The comparison must happen before the assignments below overwrite the old values.
      val shouldRefresh = currentDialect != preview.requestDialect || currentEvaluatedArgs != preview.launchArgs
      currentDialect = preview.requestDialect
      currentEvaluatedArgs = preview.launchArgs
      // Rebuild the rows if the dialect or evaluated arguments actually changed
      if (shouldRefresh && deviceProcess.get() != NO_CURRENT_PROCESS) {
        assignFilterRegions()
      }
      // The resolver receives the environment of the IDE process itself.
      return preview.createSymbolResolver(System.getenv())
    } catch (t: Throwable) {
      // Both coroutine cancellation and ProcessCanceledException must propagate rather than be
      // swallowed as a failure.
      if (t is CancellationException || t is ProcessCanceledException) {
        throw t
      }
      log.warn("Failed to resolve symbol resolver for $serialNumber $pid", t)
    }
    return null
  }

  /**
   * The job runs in parentScope, not the per-selection scope, so a rebuild survives switching
   * processes. Each call cancels the previous rebuild job before starting its own.
   */
  internal fun assignFilterRegions() {
    synchronized(lock) {
      val myJobNumber = updateCounter.incrementAndGet()
      updateJob?.cancel()

      updateJob = parentScope.launch {
        // Only the latest requested update rebuilds the rows
        assignFilterRegionsAfterDelay(myJobNumber)
      }
    }
  }

  /**
   * Rebuilds rows from the shared maps for the current selection and publishes them only if they
   * differ from what is shown.
   */
  internal fun doAssignFilterRegions() {

    val currentProcess = deviceProcess.get()


    if (currentProcess == NO_CURRENT_PROCESS) {
      regions.setIfDifferent(emptyList())
      return
    }

    val resultRegions = arrayListOf<MemoryRegion>()
    // Only mappings whose recorded status is Elf, ElfWithIdentity or LooksLikeElf are kept.
    // Mappings with no status yet, NotElf or Unreadable are dropped.
    allRegions[currentProcess]?.let { allMemRegions ->
      for (r in allMemRegions) {
        // Whole-container mappings are skipped; entries inside a container carry a '!'
        if (isContainerPath(r.pathname) && !r.pathname.contains('!')) {
          continue
        }
        val reason = fileStatus[FileKey(currentProcess.device, r.pathname)] ?: continue
        when (reason) {
          is MemoryRegionStatus.Elf, is MemoryRegionStatus.ElfWithIdentity, is MemoryRegionStatus.LooksLikeElf ->
            resultRegions.add(r)
          else -> {}
        }
      }
    }

    // groupBy keeps the order in which each pathname first appears, so the SoPathComparator order
    // survives. Several mappings of one file collapse into a single row.
    val rows = resultRegions.sortedWith(SoPathComparator()).map {
      it.pathname to fileStatus[FileKey(currentProcess.device, it.pathname)]
    }.groupBy(keySelector = { it.first }, valueTransform = { it.second })
      .map { (pathname, knownStatus) ->

        // Prefer the most specific status known for the path
        val status = knownStatus.maxByOrNull { status ->
          when (status) {
            // Ranks statuses so that ElfWithIdentity (4) beats Elf (3), which beats LooksLikeElf
            // (2).
            null -> 0
            is MemoryRegionStatus.NotElf -> 1
            is MemoryRegionStatus.LooksLikeElf -> 2
            is MemoryRegionStatus.Elf -> 3
            is MemoryRegionStatus.ElfWithIdentity -> 4
            else -> -1
          }
        }

        when (status) {
          is MemoryRegionStatus.ElfWithIdentity -> {
            // At most one symbol path is produced: the symbol file, or the object file when it
            // carries debug info.
            val resolution = symbolResolutions[FileKey(currentProcess.device, pathname)]
            val symbolPaths = listOfNotNull(
              (resolution?.symbolFile ?: resolution?.objectFile?.takeIf { resolution.objectFileHasDebugInfo })?.toFile()
            )
            val hasSymbols = resolution?.hasSymbols ?: false
            // A missing resolution shows "Resolving symbols...", which formatResolutionSummary
            // matches exactly.
            val tooltip = when {
              resolution == null -> "Resolving symbols..."
              resolution.hasSymbols ->
                resolution.symbolFile?.toString() ?: resolution.objectFile?.toString().orEmpty()
              else -> "Could not resolve symbols."
            }
            // For example, a resolution build ID "a1b2c3d4e5f6" shows as "a1b2c3d4". Without a
            // resolution, the first identity build ID is truncated the same way, and with neither
            // it shows "None".
            val baseBuildIdDisp = if (status.is32Bit) {
              "32-Bit"
            } else {
              resolution?.buildId?.take(8) ?: status.identity.buildIds.firstOrNull()?.take(8) ?: "None"
            }
            val buildIdDisp = if (symbolPaths.size > 1) {
              "$baseBuildIdDisp +${symbolPaths.size - 1} more"
            } else {
              baseBuildIdDisp
            }
            MemoryRegionRow(
              pathname = pathname,
              buildIdDisposition = buildIdDisp,
              symbolPaths = symbolPaths,
              hasSymbols = hasSymbols,
              tooltip = tooltip,
              resolution = resolution,
              dialect = currentDialect,
              evaluatedArgs = currentEvaluatedArgs,
            )
          }
          is MemoryRegionStatus.Elf -> MemoryRegionRow(
            pathname = pathname,
            buildIdDisposition = "Reading...",
            dialect = currentDialect,
            evaluatedArgs = currentEvaluatedArgs,
          )
          is MemoryRegionStatus.LooksLikeElf -> MemoryRegionRow(
            pathname = pathname,
            buildIdDisposition = "Reading.",
            dialect = currentDialect,
            evaluatedArgs = currentEvaluatedArgs,
          )
          MemoryRegionStatus.NotElf -> MemoryRegionRow(pathname, "Not Elf")
          null -> MemoryRegionRow(pathname, "-")
          else -> MemoryRegionRow(pathname, "Other")
        }
      }

    val showResolved = showResolvedLibraries.get()
    val showUnresolved = showUnresolvedLibraries.get()
    // Elf and LooksLikeElf rows have hasSymbols false, so they count as unresolved; turning off
    // showUnresolvedLibraries hides them.
    val filteredRows = rows.filter { row ->
      if (row.hasSymbols) showResolved else showUnresolved
    }

    regions.setIfDifferent(filteredRows)
  }


  /**
   * Returns true when there are at least four bytes and bytes 1 to 3 spell 'E', 'L', 'F'; byte 0
   * is not examined.
   */
  internal fun ByteArray.isELF(): Boolean {
    return if (size < 4) {
      false
    } else {
      this[1].toInt().toChar() == 'E' &&
        this[2].toInt().toChar() == 'L' &&
        this[3].toInt().toChar() == 'F'
    }
  }

  /**
   * Each table call reads the current regions value, so counts and values reflect the latest
   * published rows.
   */
  override fun getRowCount(): Int {
    return regions.get().size
  }

  override fun getColumnCount(): Int {
    return 3
  }

  /**
   * An index outside 0 to 2 throws IndexOutOfBoundsException from the list lookup.
   */
  override fun getColumnName(columnIndex: Int): String {
    return listOf("", "Libraries", "Build ID")[columnIndex]
  }

  override fun getColumnClass(columnIndex: Int): Class<*> {
    return when (columnIndex) {
      0 -> Icon::class.java
      else -> String::class.java
    }
  }

  override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
    return false
  }

  /**
   * Out-of-range rows give null instead of throwing. Column 0 shows an OK icon only for rows with
   * symbols.
   */
  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
    if (rowIndex < 0 || rowIndex >= regions.get().size) {
      return null
    }
    val ml = regions.get()[rowIndex]
    return when (columnIndex) {
      0 -> if (ml.hasSymbols) AllIcons.General.InspectionsOK else AllIcons.General.InspectionsWarning
      1 -> ml.pathname
      2 -> ml.buildIdDisposition
      else -> null
    }
  }

  override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {

  }

  override fun addTableModelListener(l: TableModelListener) {
    listeners.add(l)
  }

  override fun removeTableModelListener(l: TableModelListener) {
    listeners.remove(l)
  }

  /**
   * Builds a lookup for the image in the given row, passing the full build ID only when a
   * resolution exists. The platform is chosen in order: a matching process context, then a
   * matching current Device platform, then the ARM64 fallback for the current serial. With no
   * current process, localHost is used.
   */
  internal fun identifyQueryFor(modelRow: Int): DapIdentifyQuery? {
    val row = regions.get().getOrNull(modelRow) ?: return null
    val pathname = row.pathname.ifEmpty { return null }
    val buildId = row.resolution?.buildId
    val currentProc = deviceProcess.get()
    val pi = processModel.selectedProcess.get()
    val executablePath = pi?.let { ProcessModel.executablePathOrName(it) }?.ifEmpty { null }
    val applicationPath = pi?.applicationPath
    val platform: DapExecutionPlatform = if (currentProc != NO_CURRENT_PROCESS) {
      currentProcessContext?.takeIf { it.platform.id == currentProc.device }?.platform
        ?: (currentPlatform as? DapExecutionPlatform.Device)?.takeIf { it.id == currentProc.device }
        ?: fallbackProcessContext(currentProc.device, currentProc.pid).platform
    } else {
      DapExecutionPlatform.localHost()
    }
    val selectedProcess: DapProcessRef.Pid? = if (currentProc != NO_CURRENT_PROCESS) {
      DapProcessRef.Pid(
        pid = currentProc.pid.toLong(),
        commandLine = executablePath,
        applicationPath = applicationPath,
        platform = platform,
      )
    } else if (pi != null) {
      // Reached when a process is selected but the device is offline or not rooted; a missing or
      // non-numeric PID field becomes 0.
      DapProcessRef.Pid(
        pid = pi.fields[ProcessInfo.Field.PID]?.toLongOrNull() ?: 0L,
        commandLine = executablePath,
        applicationPath = applicationPath,
        platform = platform,
      )
    } else {
      null
    }
    return DapIdentifyQuery(
      imageRef = DapImageRef(path = pathname, buildId = buildId, platform = platform),
      loadedInProcess = selectedProcess,
      kinds = IMAGE_TARGET_KINDS,
    )
  }

  /**
   * Refreshes without precomputed context or resolver deferreds.
   */
  internal suspend fun refreshProcessMemoryRegions(serialNumber: String, pid: Int) {
    refreshProcessMemoryRegions(
      thisDeviceProcess = CurrentProcess(serialNumber, pid),
      processContextDeferred = null,
      resolverDeferred = null,
    )
  }

  /**
   * coroutineScope makes the caller wait for every coroutine the body launches, and a failure in
   * any of them is rethrown here.
   */
  internal suspend fun refreshProcessMemoryRegions(
    thisDeviceProcess: CurrentProcess,
    processContextDeferred: Deferred<SelectedProcessContext>?,
    resolverDeferred: Deferred<DapSymbolResolver?>?,
  ) = coroutineScope { refreshProcessMemoryRegionsBody(thisDeviceProcess, processContextDeferred, resolverDeferred) }

}
