package com.android.tools.asfp.run.configs

import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetSelection
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.ext.string
import com.android.tools.asfp.debug.dap.soong.NativeTestLanguage
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.debug.dap.soong.SoongTargetDescriptor
import com.android.tools.asfp.run.app.SoongAppConfigurationExecutor
import com.android.tools.asfp.run.contexts.AndroidBpContext
import com.android.tools.asfp.run.nativebinary.InitRcServices
import com.android.tools.asfp.run.nativebinary.NativeBinaryModule
import com.android.tools.asfp.run.nativebinary.toNativeBinaryModule
import com.android.tools.asfp.run.nativetest.NativeTestFilter
import com.android.tools.asfp.run.nativetest.NativeTestModule
import com.android.tools.asfp.run.nativetest.NativeTestSelection
import com.android.tools.asfp.run.nativetest.toNativeTestModule
import com.android.tools.asfp.run.runners.SoongNativeBinaryDebugState
import com.android.tools.asfp.run.runners.SoongNativeBinaryRunProfileState
import com.android.tools.asfp.run.runners.SoongNativeTestDebugState
import com.android.tools.idea.execution.common.AndroidConfigurationExecutorRunProfileState
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.editor.DeployTargetContext
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass
import org.jetbrains.android.util.AndroidBundle

/**
 * The family a Soong module belongs to, with everything that family needs — which machines it can
 * run on, how its `lldb` is configured, how a debug session is requested, and which fields the
 * configuration form shows.
 *
 * [of] uses the module's [SoongTargetDescriptor] where the rule type needs one; [classOf] is
 * descriptor-free and maps a rule type alone.
 */
sealed interface ModuleKind {
  val machines: List<NativeTestMachine>
  val lldbLanguage: NativeTestLanguage?
  val debugRequestKind: DapRequestKind

  /**
   * These are form-visibility defaults. Each kind overrides only the ones it needs.
   */
  val showsLaunchActivity: Boolean get() = false
  val showsMachineChooser: Boolean get() = true
  val showsTestFilter: Boolean get() = true
  val showsAtestArgs: Boolean get() = false
  val showsProgramArgs: Boolean get() = false
  val showsLaunchOptions: Boolean get() = false
  val showsAndroidDebugger: Boolean get() = false

  /**
   * Null means the kind has no DAP target of its own.
   */
  fun targetSelection(config: SoongTestRunConfiguration): DapTargetSelection?

  fun buildGoal(config: SoongTestRunConfiguration, executorId: String): String?

  fun state(config: SoongTestRunConfiguration, executor: Executor, env: ExecutionEnvironment): RunProfileState

  /**
   * Each kind clears the class and method names or resets the selection, so leftovers from an
   * earlier module don't carry over.
   */
  fun initialize(config: SoongTestRunConfiguration, moduleDef: BlueprintModuleDef)

  /** A native test module — run with atest, debugged over DAP. */
  data class NativeTest(val module: NativeTestModule) : ModuleKind {
    override val machines: List<NativeTestMachine> get() = module.machines
    override val lldbLanguage: NativeTestLanguage get() = module.language
    override val debugRequestKind: DapRequestKind = DapRequestKind.LAUNCH
    override val showsAtestArgs = true
    override val showsProgramArgs = true

    // There is no target selection until a module name is set.
    override fun targetSelection(config: SoongTestRunConfiguration): DapTargetSelection? =
      config.moduleName?.let { NativeTestSelection(it, config.machine, config.filter).toDap() }

    // Debugging builds the machine-specific variant of the test; a plain run leaves the build to atest.
    override fun buildGoal(config: SoongTestRunConfiguration, executorId: String): String? =
      if (executorId == DefaultDebugExecutor.EXECUTOR_ID) "${module.baseModuleName}-${config.machine.buildGoalSuffix}"
      else null

    override fun state(config: SoongTestRunConfiguration, executor: Executor, env: ExecutionEnvironment): RunProfileState =
      if (executor.id == DefaultDebugExecutor.EXECUTOR_ID) {
        // Only a device run needs a deploy-target serial. Host debugging passes null.
        val deviceSerial = if (config.machine == NativeTestMachine.DEVICE) {
          SoongTestRunConfiguration.deployTargetSerial(env.project)
        } else null
        SoongNativeTestDebugState(deviceSerial)
      } else {
        config.atestProfileState(executor, env)
      }

    override fun initialize(config: SoongTestRunConfiguration, moduleDef: BlueprintModuleDef) {
      // Re-initialising always resets the machine to the module's default and the filter to ALL.
      config.applySelection(NativeTestSelection(module.name, module.defaultMachine, NativeTestFilter.ALL))
    }
  }

  /**
   * A native executable ([NativeBinaryModule.RULE_TYPES]) run or debugged over DAP+LLDB. On a
   * device, the init service found for the module's stem is recorded to be stopped, and its args
   * become the default program args.
   */
  data class DeviceBinary(val module: NativeBinaryModule) : ModuleKind {
    override val machines: List<NativeTestMachine> get() = module.machines
    override val lldbLanguage: NativeTestLanguage get() = module.language
    override val debugRequestKind: DapRequestKind = DapRequestKind.LAUNCH
    override val showsMachineChooser = true
    override val showsAtestArgs = false
    override val showsProgramArgs = true
    override val showsLaunchOptions = true
    override val showsAndroidDebugger = false

    override val showsTestFilter = false
    override val showsLaunchActivity = false

    /**
     * The chosen machine's id travels in the `machine` property of the target selection.
     */
    override fun targetSelection(config: SoongTestRunConfiguration): DapTargetSelection =
      DapTargetSelection(DapTargetId("asfp", module.name),
                         mapOf("machine" to config.machine.id))

    // Build the plain module name, for both run and debug.
    override fun buildGoal(config: SoongTestRunConfiguration, executorId: String): String = module.name

    override fun state(config: SoongTestRunConfiguration, executor: Executor, env: ExecutionEnvironment): RunProfileState =
      if (executor.id == DefaultDebugExecutor.EXECUTOR_ID) SoongNativeBinaryDebugState()
      else SoongNativeBinaryRunProfileState()

    override fun initialize(config: SoongTestRunConfiguration, moduleDef: BlueprintModuleDef) {
      config.moduleName = module.name
      config.className = null
      config.methodName = null
      config.machine = module.defaultMachine
      if (module.defaultMachine == NativeTestMachine.DEVICE) {
        // The binary's stem defaults to the module name when `stem` is absent or blank. That stem
        // is what the init service lookup matches against.
        val stem = moduleDef.map.getValueExpr(STEM)?.string?.unquotedText?.takeIf { it.isNotBlank() } ?: module.name
        val initService = InitRcServices.of(moduleDef, stem)
        // This is null when no init service in the module definition matches the stem.
        config.initServiceToStop = initService?.name
        // Start from the init service's own args, if any.
        config.programArgs = initService?.args.orEmpty()
        // Default to running as root, except on a user build.
        config.runAsRoot = runCatching { config.projectLunchTarget }.getOrNull()?.endsWith(USER_BUILD_SUFFIX) != true
      } else {
        // Host binaries have no init service to stop and never run as root. Both fields are
        // cleared so values from an earlier device setup don't linger.
        config.initServiceToStop = null
        config.runAsRoot = false
      }
    }

    companion object {
      private const val STEM = "stem"
      private const val USER_BUILD_SUFFIX = "-user"
    }
  }

  /**
   * An `android_test` module. It is built and run by `atest`, so there is no build goal and no DAP
   * target selection of its own.
   */
  data object AndroidTest : ModuleKind {
    override val machines: List<NativeTestMachine> =
      listOf(NativeTestMachine.DEVICE, NativeTestMachine.HOST)
    override val lldbLanguage: NativeTestLanguage = NativeTestLanguage.CPP
    /**
     * Debugging attaches rather than launching, because atest starts the test.
     */
    override val debugRequestKind: DapRequestKind = DapRequestKind.ATTACH
    override val showsAtestArgs = true
    override val showsAndroidDebugger = true

    override fun targetSelection(config: SoongTestRunConfiguration): DapTargetSelection? = null

    override fun buildGoal(config: SoongTestRunConfiguration, executorId: String): String? = null

    override fun state(config: SoongTestRunConfiguration, executor: Executor, env: ExecutionEnvironment): RunProfileState =
      config.atestProfileState(executor, env)

    override fun initialize(config: SoongTestRunConfiguration, moduleDef: BlueprintModuleDef) {
      config.moduleName = moduleDef.nameValue
      config.className = null
      config.methodName = null
      // The module runs on the host only when it is a host test that isn't deployable. Every other
      // combination runs on a device.
      config.isDeviceTest = AndroidBpContext.isDeployable(moduleDef) || !AndroidBpContext.isHostTest(moduleDef)
    }
  }

  /**
   * An `android_app`: built under its module name and run on a device through
   * [SoongAppConfigurationExecutor], with the launch activity and the Android debugger shown in the form.
   */
  data object AndroidApp : ModuleKind {
    override val machines: List<NativeTestMachine> = listOf(NativeTestMachine.DEVICE)
    override val lldbLanguage: NativeTestLanguage = NativeTestLanguage.CPP
    // The debugger attaches to the app running on the device.
    override val debugRequestKind: DapRequestKind = DapRequestKind.ATTACH
    override val showsLaunchActivity = true
    override val showsMachineChooser = false
    override val showsTestFilter = false
    override val showsAtestArgs = false
    override val showsProgramArgs = false
    override val showsAndroidDebugger = true

    override fun targetSelection(config: SoongTestRunConfiguration): DapTargetSelection? = null

    override fun buildGoal(config: SoongTestRunConfiguration, executorId: String): String? = config.moduleName

    override fun state(config: SoongTestRunConfiguration, executor: Executor, env: ExecutionEnvironment): RunProfileState {
      // Resolve the device up front (failing fast when there is none) and hand the executor its futures.
      val project = env.project
      val deploy = DeployTargetContext().currentDeployTargetProvider.getDeployTarget(project)
      val devices = deploy.launchDevices(project)
      // This check comes before the user data is stored, so an environment with no devices never
      // carries an empty future set.
      if (devices.devices.isEmpty()) throw ExecutionException(AndroidBundle.message("deployment.target.not.found"))
      // The copyable user data lets the device futures follow the environment when it is copied.
      env.putCopyableUserData(DeviceFutures.KEY, devices)
      return AndroidConfigurationExecutorRunProfileState(SoongAppConfigurationExecutor(env, config, devices))
    }

    override fun initialize(config: SoongTestRunConfiguration, moduleDef: BlueprintModuleDef) {
      config.moduleName = moduleDef.nameValue
      config.className = null
      config.methodName = null
      config.isDeviceTest = true   // runs on a device
    }
  }

  /**
   * A module that only `atest` knows how to build or run — any rule type not handled by the other
   * kinds — so there is no build goal of its own.
   */
  data object AtestOnly : ModuleKind {
    override val machines: List<NativeTestMachine> =
      listOf(NativeTestMachine.DEVICE, NativeTestMachine.HOST)
    /**
     * Null keeps LLDB off for modules that only atest handles.
     */
    override val lldbLanguage: NativeTestLanguage? = null
    // LLDB stays off (`lldbLanguage == null`); debugging is requested in launch mode.
    override val debugRequestKind: DapRequestKind = DapRequestKind.LAUNCH
    override val showsAtestArgs = true

    override fun targetSelection(config: SoongTestRunConfiguration): DapTargetSelection? = null

    override fun buildGoal(config: SoongTestRunConfiguration, executorId: String): String? = null

    override fun state(config: SoongTestRunConfiguration, executor: Executor, env: ExecutionEnvironment): RunProfileState {
      // A named module whose rule type isn't known yet can't be resolved while indexing; refuse to run it then.
      if (config.moduleName != null && config.moduleRuleType == null &&
          DumbService.isDumb(config.project)) {
        throw ExecutionException("Cannot run '${config.moduleName}' while indexing is in progress. " +
                                 "Wait for indexing to finish and try again.")
      }
      return config.atestProfileState(executor, env)
    }

    override fun initialize(config: SoongTestRunConfiguration, moduleDef: BlueprintModuleDef) {
      config.moduleName = moduleDef.nameValue
      config.className = null
      config.methodName = null
      // Run on a device unless the module is a host test that isn't deployable.
      config.isDeviceTest = AndroidBpContext.isDeployable(moduleDef) || !AndroidBpContext.isHostTest(moduleDef)
    }
  }

  companion object {
    /**
     * Resolve a kind for [moduleName]/[ruleType], looking up the module's descriptor through
     * [SoongModuleResolver] only when the rule type needs one.
     */
    fun of(project: Project, moduleName: String?, ruleType: String?): ModuleKind =
      of(moduleName, ruleType, if (moduleName != null && needsDescriptor(ruleType))
        SoongModuleResolver.getInstance(project).findByName(moduleName) else null)

    /**
     * Whether resolving a [SoongTargetDescriptor] matters for [ruleType] — i.e. it is a native
     * family (or unknown). Lets a caller skip the index lookup otherwise.
     */
    fun needsDescriptor(ruleType: String?): Boolean =
      ruleType == null || ruleType in NativeTestModule.RULE_TYPES || ruleType in NativeBinaryModule.RULE_TYPES

    /**
     * Resolve the kind for [moduleName]/[ruleType] given an already-resolved [descriptor]. A known
     * non-native rule is settled by the rule type alone; otherwise a descriptor that describes a
     * native test or binary decides, then the rule type (or the descriptor's) is used as a fallback.
     */
    fun of(moduleName: String?, ruleType: String?, descriptor: SoongTargetDescriptor?): ModuleKind {
      // A rule type that is neither native family is settled without the descriptor: the rule
      // maps to a kind directly. Only a native family (or an unknown module) needs the descriptor.
      if (ruleType != null && ruleType !in NativeTestModule.RULE_TYPES && ruleType !in NativeBinaryModule.RULE_TYPES) {
        return when (ruleType) {
          "android_app" -> AndroidApp
          "android_test" -> AndroidTest
          else -> AtestOnly
        }
      }
      // Without a module name the descriptor is never consulted, so only the rule type decides. A
      // native rule type reaches the `else` branch there and gives AtestOnly.
      if (moduleName != null) {
        // The test conversion is tried before the binary one, so a descriptor that converts to
        // both becomes NativeTest.
        descriptor?.toNativeTestModule()?.let { return NativeTest(it) }
        descriptor?.toNativeBinaryModule()?.let { return DeviceBinary(it) }
        // An explicit rule type wins over the descriptor's own. The descriptor's rule type is used
        // only when none was given.
        val effectiveRuleType = ruleType ?: descriptor?.ruleType
        if (effectiveRuleType != null && effectiveRuleType in NativeBinaryModule.RULE_TYPES) {
          // The descriptor's machines when it lists any, else the one the rule's `_host` suffix implies.
          val fallbackMachines = descriptor?.machines?.takeIf { it.isNotEmpty() }
            ?: if (effectiveRuleType.endsWith("_host")) listOf(NativeTestMachine.HOST)
            else listOf(NativeTestMachine.DEVICE)
          // When no descriptor converts, the module is built as a binary under its own name with
          // the fallback machines. For example, a rule type ending in "_host" gives only HOST.
          return DeviceBinary(NativeBinaryModule(moduleName, effectiveRuleType, fallbackMachines))
        }
        // The rule type may have come from the descriptor here, so a null rule type can still
        // yield AndroidApp or AndroidTest.
        return when (effectiveRuleType) {
          "android_app" -> AndroidApp
          "android_test" -> AndroidTest
          else -> AtestOnly
        }
      }
      return when (ruleType) {
        "android_app" -> AndroidApp
        "android_test" -> AndroidTest
        else -> AtestOnly
      }
    }

    /**
     * Just the [ModuleKind] case a [ruleType] maps to — no descriptor, no index lookup.
     */
    fun classOf(ruleType: String?): KClass<out ModuleKind> = when {
      // This can differ from `of`. A native test rule type maps to NativeTest here even when no
      // descriptor converts, where `of` would return AtestOnly. A null rule type matches none of
      // these branches and gives AtestOnly.
      ruleType in NativeTestModule.RULE_TYPES -> NativeTest::class
      ruleType in NativeBinaryModule.RULE_TYPES -> DeviceBinary::class
      ruleType == "android_app" -> AndroidApp::class
      ruleType == "android_test" -> AndroidTest::class
      else -> AtestOnly::class
    }

    /**
     * The kind for [moduleDef]. Resolves the descriptor from [moduleDef]; without a native one,
     * falls back to the rule type alone.
     */
    fun of(moduleDef: BlueprintModuleDef): ModuleKind {
      val project = moduleDef.project
      // The descriptor comes from the blueprint definition itself, not from a lookup by name as in
      // `of(project, ...)`.
      val descriptor = SoongModuleResolver.getInstance(project).blueprintSource.descriptorOf(moduleDef)
      descriptor?.toNativeTestModule()?.let { return NativeTest(it) }
      descriptor?.toNativeBinaryModule()?.let { return DeviceBinary(it) }
      // The descriptor's rule type is preferred. The rule text written in the definition is used
      // only when there is no descriptor.
      val ruleType = descriptor?.ruleType ?: moduleDef.moduleType.text
      return when (ruleType) {
        "android_app" -> AndroidApp
        "android_test" -> AndroidTest
        else -> AtestOnly
      }
    }
  }
}
