package com.android.tools.asfp.run.configs

import com.android.altlang.dap.androiddebugger.DapNativeDebuggerState
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.android.altlang.dap.targets.DapTargetConfiguration
import com.android.altlang.dap.targets.DapTargetSelection
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUp
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.android.ddmlib.IDevice
import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.withProjectId
import com.android.tools.asfp.debug.SoongAndroidDebuggerContext
import com.android.tools.asfp.debug.dap.soong.BlueprintModificationTracker
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.debug.dap.soong.SoongTargetDescriptor
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.contexts.AndroidBpContext
import com.android.tools.asfp.run.env.EnvironmentVariables
import com.android.tools.asfp.run.nativetest.NativeTestAtestDeployBeforeRunTask
import com.android.tools.asfp.run.nativetest.NativeTestBuildBeforeRunTask
import com.android.tools.asfp.run.nativetest.NativeTestFilter
import com.android.tools.asfp.run.nativetest.NativeTestModule
import com.android.tools.asfp.run.nativetest.NativeTestSelection
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.idea.execution.common.DeployableToDevice
import com.android.tools.idea.execution.common.debug.RunConfigurationWithDebugger
import com.android.tools.idea.run.editor.DeployTargetContext
import com.google.common.annotations.VisibleForTesting
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.SoongRunEvent
import com.intellij.execution.BeforeRunTask
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationWithSuppressedDefaultDebugAction
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.configurations.RuntimeConfigurationWarning
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.panel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.jdom.Element
import org.jetbrains.android.util.AndroidBundle

/**
 * Run configuration for Soong modules.
 *
 * The runner depends on the module's [ModuleKind]: native tests and device binaries can be run
 * on the host or on a device (see [machine]) and debugged over DAP with per-machine launch JSON;
 * atest runs go through [atestProfileState]. [ModuleKind.AndroidApp] and [ModuleKind.AndroidTest]
 * modules use the Android debugger state in [androidDebuggerContext].
 */
class SoongTestRunConfiguration(project: Project, factory: ConfigurationFactory) : SoongRunConfigurationBase(project, factory, "Soong Test"), DapTargetConfiguration, RunConfigurationWithDebugger, RunConfigurationWithSuppressedDefaultDebugAction {

  /**
   * Options are always a SoongTestRunConfigurationOptions for this class, so the cast is not
   * checked.
   */
  private val settings: SoongTestRunConfigurationOptions
    get() = options as SoongTestRunConfigurationOptions

  private var needsNativeTestBeforeRunTasks: Boolean = false

  private var debuggerContext: SoongAndroidDebuggerContext = SoongAndroidDebuggerContext()

  /** Android debugger state for this configuration. */
  override val androidDebuggerContext: SoongAndroidDebuggerContext
    get() = debuggerContext

  /** Soong configurations are not tied to IntelliJ modules. */
  override fun getModules(): Array<com.intellij.openapi.module.Module> = emptyArray()

  /** Soong configurations add their own build tasks instead of the default one. */
  override fun isBuildBeforeLaunchAddedByDefault(): Boolean = false

  override fun isExcludeCompileBeforeLaunchOption(): Boolean = true

  // Persistent inputs
  /** The Soong module name. */
  var moduleName: String?
    get() = settings.moduleName
    set(value) {
      // Input is trimmed, and a blank name is stored as null, so "  " and "" both mean no module.
      val normalized = value?.trim()?.takeIf { it.isNotBlank() }
      // A rule type belongs to the old module, so it is cleared before the new name is stored. The
      // background lookup below only starts when the rule type is null.
      if (settings.moduleName != normalized) settings.moduleRuleType = null
      settings.moduleName = normalized
      resolveRuleTypeInBackground()
    }

  /** Starts a background lookup of the rule type when the module name is known but its rule type isn't. */
  private fun resolveRuleTypeInBackground() {
    // Any earlier lookup is cancelled first, so a result for a previous name cannot arrive after
    // this one.
    ruleTypeResolution?.cancel()
    ruleTypeResolution = null
    val name = moduleName ?: return
    // No lookup is started for the default project or a disposed one, or when the rule type is
    // already known.
    if (moduleRuleType == null && !project.isDefault && !project.isDisposed) {
      ruleTypeResolution = ModuleRuleTypeResolver.getInstance(project).resolve(this, name)
    }
  }

  /** Soong rule type recovered from project data or resolved in the background. */
  var moduleRuleType: String?
    get() = settings.moduleRuleType?.takeIf { it.isNotBlank() }
    set(value) {
      settings.moduleRuleType = value?.trim()?.takeIf { it.isNotBlank() }
      // A stored rule type makes the background lookup pointless. Clearing it to null leaves a
      // running lookup alone.
      if (settings.moduleRuleType != null) ruleTypeResolution?.cancel()
    }

  /** Optional activity to launch. */
  var launchActivity: String?
    get() = settings.launchActivity?.takeIf { it.isNotBlank() }
    set(value) {
      settings.launchActivity = value?.trim()?.takeIf { it.isNotBlank() }
    }

  /** Optional test class. */
  var className: String?
    get() = settings.className
    set(value) { settings.className = value?.trim()?.takeIf { it.isNotBlank() } }

  /** Optional test method within [className]. */
  var methodName: String?
    get() = settings.methodName
    set(value) { settings.methodName = value?.trim()?.takeIf { it.isNotBlank() } }

  /**
   * The combined run target as displayed and as passed to atest.
   */
  @VisibleForTesting
  val runTarget: String
    get() = "${moduleName?.trim().orEmpty()}:${className?.trim().orEmpty()}#${methodName?.trim().orEmpty()}"
      .trimStart(':')  // The left side of : is optional
      .trimEnd('#')    // The right side of # is optional
      .trimEnd(':')

  /** Extra atest flags. */
  var commandArgs: List<String>
    get() = settings.commandArgs.toList()
    set(value) { settings.commandArgs = value.toMutableList() }

  /**
   * User supplied arguments to pass to the program.
   */
  var programArgs: List<String>
    get() = settings.programArgs.toList()
    set(value) {
      settings.programArgs = value.toMutableList()
    }

  var programEnvironment: EnvironmentVariables
    get() = EnvironmentVariables(
      settings.userProgramEnvironmentVariables.toMutableMap(),
      settings.shouldInheritProgramEnvFromConfig
    )
    set(value) {
      settings.userProgramEnvironmentVariables = value.vars.toMutableMap()
      settings.shouldInheritProgramEnvFromConfig = value.shouldInheritFromConfig
    }

  /** Run the test as root on the device. */
  var runAsRoot: Boolean
    get() = settings.runAsRoot
    set(value) {
      settings.runAsRoot = value
    }

  /** An init service to stop before running the test. */
  var initServiceToStop: String?
    get() = settings.initServiceToStop?.takeIf { it.isNotBlank() }
    set(value) {
      settings.initServiceToStop = value?.trim()?.takeIf { it.isNotBlank() }
    }

  /** True runs on the device under test, false runs on the host. */
  var isDeviceTest: Boolean
    get() = settings.isDeviceTest
    set(value) {
      settings.isDeviceTest = value
      // Kept in step with the setting. The init block, readExternal and clone refresh this key
      // too, because they change settings without this setter.
      putUserData(DeployableToDevice.KEY, value)
    }

  /** Which machine the native test runs on. Derived from [isDeviceTest]. */
  var machine: NativeTestMachine
    get() = if (isDeviceTest) NativeTestMachine.DEVICE else NativeTestMachine.HOST
    set(value) { isDeviceTest = value == NativeTestMachine.DEVICE }

  /** The class/method filter. */
  val filter: NativeTestFilter get() = NativeTestFilter(className, methodName)

  /** The user's VSCode-compatible `launch.json` text for [machine]; empty when unset. */
  fun launchJson(machine: NativeTestMachine): String = when (machine) {
    NativeTestMachine.HOST -> settings.hostLaunchJson
    NativeTestMachine.DEVICE -> settings.deviceLaunchJson
  } ?: ""

  fun setLaunchJson(machine: NativeTestMachine, text: String) {
    // Blank text is stored as null, so launchJson returns "" both for never set and for cleared.
    val stored = text.trim().takeIf { it.isNotEmpty() }
    when (machine) {
      NativeTestMachine.HOST -> settings.hostLaunchJson = stored
      NativeTestMachine.DEVICE -> settings.deviceLaunchJson = stored
    }
  }

  init {
    putUserData(DeployableToDevice.KEY, isDeviceTest)
  }

  /**
   * The module's kind, memoized by the inputs that determine it: module name, rule type, dumb mode,
   * last sync time and blueprint modification count.
   */
  private data class CachedKind(
    val moduleName: String?,
    val moduleRuleType: String?,
    val isDumb: Boolean,
    val lastSyncTime: Long,
    val bpModCount: Long,
    val kind: ModuleKind,
  ) {
    /**
     * The kind itself is not compared. Only the inputs that produced it decide a cache hit.
     */
    fun matches(moduleName: String?, moduleRuleType: String?, isDumb: Boolean, lastSyncTime: Long, bpModCount: Long) =
      this.moduleName == moduleName && this.moduleRuleType == moduleRuleType && this.isDumb == isDumb &&
        this.lastSyncTime == lastSyncTime && this.bpModCount == bpModCount
  }

  /**
   * Volatile because runnerKind may call kind() off the EDT while other threads read the cache.
   */
  @Volatile private var cachedKind: CachedKind? = null

  /** The background rule-type lookup started by [resolveRuleTypeInBackground], if any. */
  @VisibleForTesting
  @Volatile
  internal var ruleTypeResolution: Job? = null

  /**
   * Computes the module kind for the current inputs, memoized until one of them changes. The lookup
   * runs under a blocking read action; a freshly looked-up rule type is stored in the settings.
   */
  fun kind(): ModuleKind {
    val name = moduleName
    val rt = moduleRuleType
    val isDumb = DumbService.isDumb(project)
    val lastSyncTime = SoongSyncManager.getInstance(project).syncState?.lastSyncTime ?: 0L
    val bpModCount = BlueprintModificationTracker.getInstance(project).modificationCount
    val cached = cachedKind
    if (cached != null && cached.matches(name, rt, isDumb, lastSyncTime, bpModCount)) return cached.kind
    // A sync or a blueprint change since the last computation may have changed the rule type.
    val reparsedSinceCache = cached != null &&
      (cached.bpModCount != bpModCount || cached.lastSyncTime != lastSyncTime)
    // Refresh the rule type when it is unknown, or when a sync or blueprint edit has happened
    // since the cached value.
    val refreshRuleType = rt == null || reparsedSinceCache
    val (kind, resolvedRuleType) = runReadActionBlocking {
      val resolver = SoongModuleResolver.getInstance(project)
      // Module name lookup is only possible outside dumb mode or once module info is ready.
      val canRefresh = !isDumb || resolver.isModuleInfoReady()
      val descriptor: SoongTargetDescriptor? =
        if (name != null && (refreshRuleType && canRefresh || rt != null && ModuleKind.needsDescriptor(rt))) {
          resolver.findByName(name)
        } else {
          null
        }
      // Null unless a refresh was allowed, so a descriptor fetched only for building the kind
      // never overwrites the stored rule type.
      val resolvedRuleType = descriptor?.ruleType?.takeIf { refreshRuleType && canRefresh }
      ModuleKind.of(name, resolvedRuleType ?: rt, descriptor) to resolvedRuleType
    }
    // Written to settings directly, not through the moduleRuleType setter, so a running background
    // lookup is not cancelled here.
    resolvedRuleType
      ?.takeIf { it != settings.moduleRuleType }
      ?.let { settings.moduleRuleType = it }
    // Keyed by the rule type as now stored, not by rt. The next call, which reads the stored
    // value, then hits the cache.
    cachedKind = CachedKind(name, moduleRuleType, isDumb, lastSyncTime, bpModCount, kind)
    return kind
  }

  // The kind class for runner selection: the memoized kind if it is current; off the EDT, the
  // blocking kind() when the rule type is still unknown; otherwise the class for the stored rule type.
  fun runnerKind(): KClass<out ModuleKind> = cachedKindOrNull()?.let { it::class }
    ?: if (moduleName != null && moduleRuleType == null && !ApplicationManager.getApplication().isDispatchThread) {
      kind()::class
    } else {
      ModuleKind.classOf(moduleRuleType)
    }

  /** The memoized kind for the current inputs, or null if not computed for them. Never blocks. */
  fun cachedKindOrNull(): ModuleKind? {
    // Same inputs as kind(), but no read action and no resolver lookup, so this never blocks.
    val c = cachedKind ?: return null
    val name = moduleName
    val rt = moduleRuleType
    val isDumb = DumbService.isDumb(project)
    val lastSyncTime = SoongSyncManager.getInstance(project).syncState?.lastSyncTime ?: 0L
    val bpModCount = BlueprintModificationTracker.getInstance(project).modificationCount
    return if (c.matches(name, rt, isDumb, lastSyncTime, bpModCount)) c.kind else null
  }

  /** Applies a picker selection onto this configuration. */
  internal fun applySelection(selection: NativeTestSelection) {
    // Set first: a changed name clears the rule type and starts a lookup before the filter and
    // machine are applied.
    moduleName = selection.module
    machine = selection.machine
    className = selection.filter.className
    methodName = selection.filter.methodName
  }

  /** The DAP target for the current module kind. */
  override fun getTargetSelection(): DapTargetSelection? = kind().targetSelection(this)

  /** The DAP request kind for the current module kind. */
  override fun requestKind(): DapRequestKind = kind().debugRequestKind

  /** The parsed launch JSON for the current machine; empty when unset or not valid JSON. */
  override fun requestTemplate(): Map<String, Any?> {
    val raw = launchJson(machine)
    if (raw.isBlank()) return emptyMap()
    // Unparsable JSON silently becomes an empty template here. checkConfiguration reports it
    // separately.
    return runCatching { DapLaunchJson.parse(raw) }.getOrDefault(emptyMap())
  }

  /** Null when the run target is valid, else a user-facing problem. */
  private fun validate(): String? = when {
    // A class alone is a valid target. A method needs its class.
    moduleName == null && className == null -> "At least one of module and class must be present."
    className == null && methodName != null -> "Method cannot be specified without a class."
    else -> null
  }

  /** Suggested run configuration name, following the run target syntax with the simple class name. */
  override fun suggestedName(): String {
    val module = moduleName?.trim().orEmpty()
    // Only the simple class name is used: "com.x.FooTest" with module "foo" gives "foo:FooTest".
    val className = className?.trim()?.substringAfterLast(".").orEmpty()
    val methodName = methodName?.trim().orEmpty()
    return "$module:$className#$methodName"
      .trimStart(':') // left side of : can be empty
      .trimEnd('#') // right side of # can be empty
      .trimEnd(':') // both side can be empty
  }

  /**
   * Persists the debugger state in a [DEBUGGER_ELEMENT] child element.
   */
  override fun writeExternal(element: Element) {
    // Set before super writes the options, so every saved configuration records that it already
    // has the native test tasks.
    settings.hasNativeTestBeforeRunTasks = true
    super.writeExternal(element)
    val debuggerElement = Element(DEBUGGER_ELEMENT)
    debuggerContext.writeExternal(debuggerElement)
    element.addContent(debuggerElement)
  }

  override fun readExternal(element: Element) {
    super.readExternal(element)
    resolveRuleTypeInBackground()
    element.getChild(DEBUGGER_ELEMENT)?.let { debuggerContext.readExternal(it) }
    putUserData(DeployableToDevice.KEY, isDeviceTest)
    if (!settings.hasNativeTestBeforeRunTasks) {
      // Configurations saved without the native test before-run tasks get them added once.
      settings.hasNativeTestBeforeRunTasks = true
      // Only configurations saved with a "method" child also get the defaults added on the next
      // setBeforeRunTasks call.
      needsNativeTestBeforeRunTasks = element.getChild("method") != null
      // Calls super directly so the override's one-shot flag is not consumed here.
      super.beforeRunTasks = withDefaultNativeTestTasks(beforeRunTasks)
    }
  }

  /** Copies the debugger state through a write/read round trip and gives the copy its own rule-type resolution. */
  override fun clone(): RunConfiguration {
    val copy = super.clone() as SoongTestRunConfiguration
    // A write/read round trip gives the copy its own debugger context instead of sharing this one.
    val debuggerElement = Element(DEBUGGER_ELEMENT)
    debuggerContext.writeExternal(debuggerElement)
    val context = SoongAndroidDebuggerContext()
    context.readExternal(debuggerElement)
    copy.debuggerContext = context
    copy.putUserData(DeployableToDevice.KEY, copy.isDeviceTest)
    // The copy recomputes its kind rather than reusing this configuration's cache.
    copy.cachedKind = null
    // Cleared before resolving, so resolveRuleTypeInBackground on the copy cannot cancel a job
    // held by this configuration.
    copy.ruleTypeResolution = null
    copy.resolveRuleTypeInBackground()
    return copy
  }

  override var beforeRunTasks: List<BeforeRunTask<*>>
    get() = super.beforeRunTasks
    set(value) {
      if (needsNativeTestBeforeRunTasks) {
        // Reset before adding, so the defaults are added at most once.
        needsNativeTestBeforeRunTasks = false
        super.beforeRunTasks = withDefaultNativeTestTasks(value)
      } else {
        super.beforeRunTasks = value
      }
    }

  /**
   * Existing tasks and their order are kept. A default is appended only when no task with its
   * provider id is present, so repeated calls add no duplicates.
   */
  private fun withDefaultNativeTestTasks(tasks: List<BeforeRunTask<*>>): List<BeforeRunTask<*>> {
    val beforeRunTasks = tasks.toMutableList()
    if (beforeRunTasks.none { it.providerId == NativeTestBuildBeforeRunTask.ID }) {
      beforeRunTasks += NativeTestBuildBeforeRunTask().apply { setEnabled(true) }
    }
    if (beforeRunTasks.none { it.providerId == NativeTestAtestDeployBeforeRunTask.ID }) {
      beforeRunTasks += NativeTestAtestDeployBeforeRunTask().apply { setEnabled(true) }
    }
    return beforeRunTasks
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
    kind().state(this, executor, environment)

  fun atestProfileState(
    executor: Executor,
    environment: ExecutionEnvironment,
  ): RunProfileState {
    val project = environment.project
    val workingDir = workingDirectory ?: throw ExecutionException("Working directory not found.")
    // The lunch target and run target are checked here, before any process starts, and a failure
    // is reported as an ExecutionException.
    val lunchTarget = projectLunchTarget ?: throw ExecutionException("Lunch target not found.")
    validate()?.let { throw ExecutionException("Run target not valid: $it") }
    val runTarget = runTarget
    // Debug either through the Debug executor or when the environment was flagged with
    // DEPLOY_FOR_DEBUG_KEY.
    val isDebug = executor.id == "Debug" || (environment.getUserData(DEPLOY_FOR_DEBUG_KEY) == true)
    val commandArgs = commandArgs + (if (isDebug) listOf("--wait-for-debugger") else emptyList())
    // The device is resolved now, before the process starts. Host runs pass null, which becomes
    // --host.
    val deviceSerial = if (isDeviceTest) deployTargetSerial(project) else null
    val env = environmentVariables.let {
      (if (it.shouldInheritFromConfig) AsfpProjectManager.getInstance(project).environmentVariables else mapOf()) + it.vars
    }
    return SoongTestRunState(environment, lunchTarget, runTarget, commandArgs, deviceSerial, workingDir, env, project)
  }

  override fun getConfigurationEditor(): SoongTestRunConfigurationEditor =
    SoongTestRunConfigurationEditor(this, Dispatchers.Default)

  /** Checks the run target, the module declaration, the machine and the launch JSON. */
  override fun checkConfiguration() {
    super<SoongRunConfigurationBase>.checkConfiguration()
    validate()?.let { reason -> throw RuntimeConfigurationError(reason) }
    // Without a module name, the declaration, machine and launch JSON checks are skipped.
    val name = moduleName ?: return
    // Existence: is the name declared in any Android.bp file.
    val declared = runReadActionBlocking { NativeTestModule.isDeclared(project, name) }
    // Only a definite false warns. A null result, where the declaration is undetermined, passes,
    // and an undeclared module is a warning rather than an error.
    if (declared == false) throw RuntimeConfigurationWarning(unknownModuleMessage(name))
    when (val kind = kind()) {
      is ModuleKind.AndroidApp, is ModuleKind.AndroidTest -> {
        // Launch-json validity.
        val debuggerState = androidDebuggerContext.androidDebuggerState as? DapNativeDebuggerState
        // App and test modules take their launch JSON from the Android debugger state, not from
        // launchJson(machine).
        val raw = debuggerState?.launchTemplateJson ?: ""
        if (raw.isNotBlank() && runCatching { DapLaunchJson.parse(raw) }.isFailure) {
          throw RuntimeConfigurationError("The launch JSON is not valid JSON.")
        }
      }
      else -> {
        // Reject a machine the module does not run on.
        if (machine !in kind.machines) {
          // A rule type is only shown for native tests and device binaries. Other kinds get no
          // suffix.
          val ruleDescription = (kind as? ModuleKind.NativeTest)?.module?.let { " (${it.ruleType})" }
            ?: (kind as? ModuleKind.DeviceBinary)?.module?.let { " (${it.ruleType})" } ?: ""
          throw RuntimeConfigurationError(
            "'$name'$ruleDescription does not run on ${machine.displayName}.",
          )
        }
        // Reject malformed launch JSON for either machine.
        if (kind is ModuleKind.NativeTest || kind is ModuleKind.DeviceBinary) {
          // Both machines' JSON is checked, not just the selected one, so switching machines
          // cannot expose a broken template.
          NativeTestMachine.entries.forEach { machine ->
            val raw = launchJson(machine)
            if (raw.isNotBlank() && runCatching { DapLaunchJson.parse(raw) }.isFailure) {
              throw RuntimeConfigurationError("The ${machine.displayName.lowercase()} launch JSON is not valid JSON.")
            }
          }
        }
      }
    }
  }

  companion object {
    fun unknownModuleMessage(name: String) =
      "Module '$name' is not declared in any Android.bp file in the project. Check the name, or sync the project."

    fun getAtestCommand(
      lunchTarget: String,
      runTarget: String,
      commandArgs: List<String>,
      deviceSerial: String?,
    ): List<String> {
      // Exactly one target flag is always appended: "--serial=<serial>" for a device, otherwise
      // "--host".
      val commandArgs = commandArgs + (deviceSerial?.let { "--serial=$it" } ?: "--host")
      val commandArgsString = commandArgs.joinToString(separator = " ", prefix = " ") { shellQuote(it) }
      val atestCommand = "atest ${shellQuote(runTarget)}" + commandArgsString.takeIf { it.isNotBlank() }.orEmpty()
      // Example: lunch target "t", target "foo:Bar", args ["--x"], serial null gives ["/bin/bash",
      // "-c", "source build/envsetup.sh && lunch t && atest foo:Bar --x --host"]. Each step runs
      // only if the previous one succeeded.
      return listOf("/bin/bash", "-c") + listOf(
        "source build/envsetup.sh",
        "lunch %s".format(shellQuote(lunchTarget)),
        atestCommand
      ).joinToString(" && ")
    }

    /**
     * '#' is allowed except as the first character, where bash would start a comment. So
     * "foo:Bar#m" stays unquoted.
     */
    private val SHELL_PLAIN_WORD = Regex("[A-Za-z0-9_@%+=:,./-][A-Za-z0-9_@%+=:,./#-]*")

    /** Quotes [arg] as a single bash word; plain words are left as they are. */
    private fun shellQuote(arg: String): String =
      if (SHELL_PLAIN_WORD.matches(arg)) arg else "'" + arg.replace("'", "'\\''") + "'"

    fun logTestEvent(
      project: Project,
      lunchTarget: String,
      runTarget: String,
      deviceSerial: String?,
    ) {
      val event = AndroidStudioEvent.newBuilder()
          .setKind(AndroidStudioEvent.EventKind.SOONG_RUN_EVENT)
          .setSoongRunEvent(
            SoongRunEvent.newBuilder()
            .setCommand(SoongRunEvent.Command.ATEST)
            .setRunTarget(runTarget)
            .setLunchTarget(lunchTarget)
            .setOnDevice(deviceSerial != null)
          )
      UsageTracker.log(event.withProjectId(project))
    }

    fun deployTargetSerial(project: Project): String = deployTargetDevice(project).serialNumber

    /**
     * The device the device test runs on: the first device of the current deploy target.
     */
    fun deployTargetDevice(project: Project): IDevice {
      val context = DeployTargetContext()
      val target = context.currentDeployTargetProvider.getDeployTarget(project)
      val devices = target.launchDevices(project).devices
      val device = try {
        // Only the first launch device is used. get() blocks until it is launched.
        devices.getOrNull(0)?.launchedDevice?.get()
      } catch (e: java.util.concurrent.ExecutionException) {
        // The underlying cause's message is shown when there is one. Otherwise the generic
        // not-found message is used.
        throw ExecutionException(e.cause?.message ?: AndroidBundle.message("deployment.target.not.found"), e.cause ?: e)
      } catch (e: InterruptedException) {
        // Restores the interrupt flag that catching InterruptedException cleared.
        Thread.currentThread().interrupt()
        throw ExecutionException(AndroidBundle.message("deployment.target.not.found"), e)
      }
      return device ?: throw ExecutionException(AndroidBundle.message("deployment.target.not.found"))
    }

    // Marks an execution environment that deploys for debugging.
    val DEPLOY_FOR_DEBUG_KEY = Key.create<Boolean>("SoongTestRunConfiguration.DEPLOY_FOR_DEBUG")
    /**
     * This is the persisted element name. Changing it stops saved debugger state from being read
     * back.
     */
    private const val DEBUGGER_ELEMENT = "android-debugger"
  }

  class SoongTestRunConfigurationSettingsEditor(config: SoongTestRunConfiguration) :
    SoongRunConfigurationBase.SoongRunConfigurationBaseSettingsEditor<SoongTestRunConfiguration>(config) {
    private val computedModulesMap = mutableMapOf<String, Boolean>()
    private var isDeviceTest = config.isDeviceTest
    @VisibleForTesting val testModuleComboBox = ComboBox<String>()
    @VisibleForTesting val testClassTextField = JBTextField()
    @VisibleForTesting val testMethodTextField = JBTextField()
    @VisibleForTesting val commandArgsTextField = JBTextField()
    private val panel: DialogPanel = panel {
      group("Android Test") {
        buttonsGroup {
          row {
            radioButton("Device", true)
            radioButton("Host", false)
          }.topGap(TopGap.SMALL)
           .bottomGap(BottomGap.SMALL)
        }.bind(this@SoongTestRunConfigurationSettingsEditor::isDeviceTest)
        row("Module:") {
          cell(testModuleComboBox)
            .align(AlignX.FILL)
            .applyToComponent { isEditable = true }
        }
        row("Class:") {
          cell(testClassTextField)
            .align(AlignX.FILL)
        }
        row("Method:") {
          cell(testMethodTextField)
            .align(AlignX.FILL)
        }
        separator(JBColor.LIGHT_GRAY)
        row("Command args:") {
          cell(commandArgsTextField)
            .align(AlignX.FILL)
        }.rowComment("Space-separated list of args for <a href='https://source.android.com/docs/core/tests/development/atest#optional-args'>atest</a>")
      }.bottomGap(BottomGap.NONE)
      separator(JBColor.LIGHT_GRAY)
      row {
        cell(super.createEditor())
          .align(AlignX.FILL)
      }
    }

    init {
      Disposer.register(config.project, this)
      resetUI(config)
      testModuleComboBox.addActionListener {
        // Sets the Device/Host choice only for modules found in the index. A typed name that is
        // not in the map leaves the current choice.
        isDeviceTest = testModuleComboBox.item?.let { computedModulesMap[it] } ?: return@addActionListener
        // Pushes the changed isDeviceTest into the bound radio buttons.
        panel.reset()
      }
    }

    private fun resetUI(config: SoongTestRunConfiguration) {
      computedModulesMap.clear()
      computedModulesMap.putAll(computeAvailableModules(config))
      // The model is replaced before selecting, and the combo box is editable, so a saved module
      // name not in the model still shows.
      testModuleComboBox.model = DefaultComboBoxModel(computedModulesMap.keys.toTypedArray())
      testModuleComboBox.selectedItem = config.moduleName
      testClassTextField.text = config.className
      testMethodTextField.text = config.methodName
      commandArgsTextField.text = config.commandArgs.joinToString(" ")
      isDeviceTest = config.isDeviceTest
    }

    /**
     * Maps each test module whose srcs reference the class's file to true for a device test and
     * false for a host test. It is empty when there is no class or the class is not found in
     * project scope.
     */
    private fun computeAvailableModules(
      config: SoongTestRunConfiguration
    ): Map<String, Boolean> {
      val className = config.className ?: return mapOf()
      val project = config.project
      val psiClass =
        JavaPsiFacade.getInstance(project)
          .findClass(className, GlobalSearchScope.projectScope(project))
          ?: return mapOf()
      val testFilePath = psiClass.containingFile.viewProvider.virtualFile.path
      return BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(project, testFilePath)
        .mapNotNull { it.findUp<BlueprintModuleDef>() }
        .distinct()
        .filter { AndroidBpContext.isTest(it) }
        .mapNotNull { it.nameValue?.let { name -> name to !AndroidBpContext.isHostTest(it) } }
        .toMap()
    }

    override fun resetEditorFrom(config: SoongTestRunConfiguration) {
      super.resetEditorFrom(config)
      resetUI(config)
      (component as DialogPanel).reset()
    }

    override fun applyEditorTo(config: SoongTestRunConfiguration) {
      super.applyEditorTo(config)
      (component as DialogPanel).apply()
      config.moduleName = testModuleComboBox.item
      // Empty or blank text becomes null through the property setter.
      config.className = testClassTextField.text
      config.methodName = testMethodTextField.text
      config.commandArgs =
        commandArgsTextField.text.trim().split("\\s+".toRegex()).filter(String::isNotBlank)
      config.isDeviceTest = isDeviceTest
    }

    override fun createEditor(): JComponent {
      return panel
    }
  }
}
