package com.android.tools.asfp.run.configs

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUp
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.withProjectId
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.contexts.AndroidBpContext
import com.android.tools.idea.execution.common.DeployableToDevice
import com.android.tools.idea.run.editor.DeployTargetContext
import com.google.common.annotations.VisibleForTesting
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.SoongRunEvent
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.runners.ExecutionEnvironment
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
import org.jdom.Element
import org.jetbrains.android.util.AndroidBundle

class SoongTestRunConfiguration(project: Project, factory: ConfigurationFactory) :
  SoongRunConfigurationBase(project, factory, "Soong Test") {
  private val settings
    get() = options as SoongTestRunConfigurationOptions
  /** The Android debugger kind and state chosen for this configuration (joined from 011's copy of the class). */
  val androidDebuggerContext: com.android.tools.asfp.debug.SoongAndroidDebuggerContext = com.android.tools.asfp.debug.SoongAndroidDebuggerContext()

  var moduleName
    get() = settings.moduleName
    set(value) {
      settings.moduleName = value?.trim()?.takeIf(String::isNotBlank)
    }
  var className
    get() = settings.className
    set(value) {
      settings.className = value?.trim()?.takeIf(String::isNotBlank)
    }
  var methodName
    get() = settings.methodName
    set(value) {
      settings.methodName = value?.trim()?.takeIf(String::isNotBlank)
    }
  var commandArgs
    get() = settings.commandArgs.toList()
    set(value) {
      settings.commandArgs = value.toMutableList()
    }

  var isDeviceTest
    get() = settings.isDeviceTest
    set(value) {
      settings.isDeviceTest = value
      // Keeps the DeployableToDevice user data in step with the device/host choice.
      putUserData(DeployableToDevice.KEY, value)
    }

  private fun validate(): String? {
    // A module alone, a class alone, or both is accepted. A method needs a class.
    if (moduleName == null && className == null) {
      return "At least one of module and class must be present."
    }
    if (className == null && methodName != null) {
      return "Method cannot be specified without a class."
    }
    return null
  }

  @VisibleForTesting
  val runTarget: String
    get() = "${moduleName?.trim().orEmpty()}:${className?.trim().orEmpty()}#${methodName?.trim().orEmpty()}"
      .trimStart(':')
      .trimEnd('#')
      .trimEnd(':')

  override fun suggestedName(): String {
    val module = moduleName?.trim().orEmpty()
    // Uses only the simple class name, for example "a.b.BarTest" becomes "BarTest".
    val className = className?.trim()?.substringAfterLast(".").orEmpty()
    val method = methodName?.trim().orEmpty()
    return "$module:$className#$method".trimStart(':').trimEnd('#').trimEnd(':')
  }

  override fun readExternal(element: Element) {
    super.readExternal(element)
    // Deserialization writes the options without going through the isDeviceTest setter, so the
    // deploy key is set again here.
    putUserData(DeployableToDevice.KEY, isDeviceTest)
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    val project = environment.project
    val configuration = environment.runProfile as SoongTestRunConfiguration
    val workingDir =
      configuration.workingDirectory ?: throw ExecutionException("Working directory not found.")
    val lunchTarget =
      configuration.projectLunchTarget ?: throw ExecutionException("Lunch target not found.")
    configuration.validate()?.let {
      throw ExecutionException("Run target not valid: $it")
    }
    val runTarget = configuration.runTarget
    // "Debug" is the id of the debug executor.
    val isDebug = "Debug" == executor.id ||
        environment.getUserData(DEPLOY_FOR_DEBUG_KEY) == true
    // The debug flag comes either from the executor or from DEPLOY_FOR_DEBUG_KEY set on the
    // environment.
    val commandArgs = configuration.commandArgs + if (isDebug) listOf("--wait-for-debugger" ) else listOf()
    val serialNumber = if (configuration.isDeviceTest) {
      // Only the first launch device is used. A device test with no device fails here, before any
      // command is built.
      DeployTargetContext()
        .currentDeployTargetProvider
        .getDeployTarget(project)
        .launchDevices(project)
        .devices
        .getOrNull(0)
        ?.launchedDevice
        ?.get()
        ?.serialNumber
        ?: throw ExecutionException(AndroidBundle.message("deployment.target.not.found"))
    } else {
      null
    }
    val env =
      configuration
        .environmentVariables
        .let {
          (if (it.shouldInheritFromConfig) {
            AsfpProjectManager.getInstance(project).environmentVariables
          } else {
            mapOf()
          }) + it.vars
        }
    return SoongTestRunState(
      environment, lunchTarget, runTarget, commandArgs, serialNumber, workingDir, env, project)
  }

  override fun getConfigurationEditor(): SoongTestRunConfigurationSettingsEditor =
    SoongTestRunConfigurationSettingsEditor(this)

  override fun checkConfiguration() {
    super.checkConfiguration()
    validate()?.let { throw RuntimeConfigurationError(it) }
  }

  companion object {
    val DEPLOY_FOR_DEBUG_KEY = Key.create<Boolean>("SoongTestRunConfiguration.DEPLOY_FOR_DEBUG")

    fun getAtestCommand(
      lunchTarget: String,
      runTarget: String,
      commandArgs: List<String>,
      deviceSerial: String?
    ): List<String> {
      val target = deviceSerial?.let { "--serial=$it" } ?: "--host"
      // Example: runTarget "FooTests", args ["--x"], no serial gives "atest FooTests --x --host".
      val atestCommand =
        "atest $runTarget" + (commandArgs + target).joinToString(separator = " ", prefix = " ").ifBlank { "" }
      val cmd =
        listOf(
          "source build/envsetup.sh",
          "lunch %s".format(lunchTarget),
          atestCommand,
        )
      // Chaining with && means lunch and atest run only if each previous step succeeded. The whole
      // chain is one bash -c argument.
      return listOf("/bin/bash", "-c") + cmd.joinToString(" && ")
    }

    fun logTestEvent(
      project: Project,
      lunchTarget: String,
      runTarget: String,
      deviceSerial: String?
    ) {
      val studioEvent =
        AndroidStudioEvent.newBuilder()
          .setKind(AndroidStudioEvent.EventKind.SOONG_RUN_EVENT)
          .setSoongRunEvent(
            SoongRunEvent.newBuilder()
              .setCommand(SoongRunEvent.Command.ATEST)
              .setRunTarget(runTarget)
              .setLunchTarget(lunchTarget)
              .setOnDevice(deviceSerial != null))
      UsageTracker.log(studioEvent.withProjectId(project))
    }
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
