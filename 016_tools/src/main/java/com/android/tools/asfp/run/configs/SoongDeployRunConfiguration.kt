/*
 * Defines a run configuration that deploys a platform build to one device, by an adb command, a
 * flash command or a user shell script, and a settings editor for it. Every setting is stored in
 * an options object as a plain string or string list, and typed properties convert to and from
 * enum names. The editor's resetUI and applyEditorTo copy values between those properties and
 * Swing fields, and fields show or hide according to the selected method. At run time getState
 * takes the first device of the current deploy target and merges environment variables. It then
 * builds one GeneralCommandLine: a bash -c chain that sources the environment setup and runs lunch
 * before an adb or flash command or inline script text, or a direct interpreter-plus-script call.
 */
package com.android.tools.asfp.run.configs

import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.withProjectId
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.build.SoongBuildBeforeRunTask
import com.android.tools.idea.execution.common.DeployableToDevice
import com.android.tools.idea.run.editor.DeployTargetContext
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.SoongRunEvent
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.selected
import com.intellij.ui.layout.selectedValueIs
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import org.jdom.Element
import org.jetbrains.android.util.AndroidBundle

class SoongDeployRunConfiguration(project: Project, factory: ConfigurationFactory) :
  SoongRunConfigurationBase(project, factory, "Soong Deploy") {

  /**
   * Combo boxes render entries through toString, so users see the lowercase display name, while
   * persistence stores the constant's name (for example "ADB").
   */
  enum class DeployMethod(private val displayName: String) {
    ADB("adb"),
    FLASH("flash"),
    SHELL("shell");
    override fun toString(): String = displayName
  }

  /**
   * Keeps a display name separate from the command string. createCommand appends the device
   * selector, so ADEVICE with serial ABC123 yields "adevice update -s ABC123".
   */
  enum class FlashCommand(private val displayName: String, private val command: String) {
    ADEVICE("adevice", "adevice update"),
    FLASHALL("flashall", "vendor/google/tools/flashall");
    override fun toString(): String = displayName
    fun createCommand(deviceSerial: String): String {
      return "$command -s $deviceSerial"
    }
  }

  /**
   * The command word doubles as the display text. createCommand puts the serial before it, so
   * ADB_PUSH with serial ABC123 gives "adb -s ABC123 push".
   */
  enum class AdbCommand(private val command: String) {
    ADB_INSTALL("install"),
    ADB_PUSH("push"),
    ADB_SYNC("sync");
    override fun toString(): String = command
    fun createCommand(deviceSerial: String): String {
      return "adb -s $deviceSerial $command"
    }
  }

  enum class ShellMethod(private val method: String) {
    FILE("file"),
    TEXT("text");
    override fun toString(): String = method
  }

  /**
   * Casts the base class's options on every access; any other options type raises
   * ClassCastException here.
   */
  private val settings: SoongDeployRunConfigurationOptions
    get() = options as SoongDeployRunConfigurationOptions

  /**
   * Stored as the enum constant's name. A null or unrecognised stored string makes valueOf throw,
   * which is caught and turned into null, so callers must treat null as "not chosen". Assigning
   * null clears the stored value. The three properties below follow the same scheme.
   */
  var deployMethod: DeployMethod?
    get() = try {
      DeployMethod.valueOf(settings.deployMethod ?: "")
    } catch (e: Exception) {
      null
    }
    set(value) {
      settings.deployMethod = value?.name
    }
  var flashCommand: FlashCommand?
    get() = try {
      FlashCommand.valueOf(settings.flashCommand ?: "")
    } catch (e: Exception) {
      null
    }
    set(value) {
      settings.flashCommand = value?.name
    }

  var adbCommand: AdbCommand?
    get() = try {
      AdbCommand.valueOf(settings.adbCommand ?: "")
    } catch (e: Exception) {
      null
    }
    set(value) {
      settings.adbCommand = value?.name
    }

  var shellMethod: ShellMethod?
    get() = try {
      ShellMethod.valueOf(settings.shellMethod ?: "")
    } catch (e: Exception) {
      null
    }
    set(value) {
      settings.shellMethod = value?.name
    }
  var scriptFile: String?
    get() = settings.scriptFile
    set(value) {
      settings.scriptFile = value
    }
  var shellInterpreter: String?
    get() = settings.shellInterpreter
    set(value) {
      settings.shellInterpreter = value
    }
  var scriptText: String?
    get() = settings.scriptText
    set(value) {
      settings.scriptText = value
    }

  /**
   * The getter returns a fresh read-only copy and the setter stores a fresh mutable copy. Changing
   * the returned list therefore never alters the stored options; only assignment does.
   */
  var adeviceArgs: List<String>
    get() = settings.adeviceArgs.toList()
    set(value) {
      settings.adeviceArgs = value.toMutableList()
    }
  var flashallArgs: List<String>
    get() = settings.flashallArgs.toList()
    set(value) {
      settings.flashallArgs = value.toMutableList()
    }
  var adbInstallArgs: List<String>
    get() = settings.adbInstallArgs.toList()
    set(value) {
      settings.adbInstallArgs = value.toMutableList()
    }
  var adbPushArgs: List<String>
    get() = settings.adbPushArgs.toList()
    set(value) {
      settings.adbPushArgs = value.toMutableList()
    }
  var adbSyncArgs: List<String>
    get() = settings.adbSyncArgs.toList()
    set(value) {
      settings.adbSyncArgs = value.toMutableList()
    }
  var scriptFileArgs: List<String>
    get() = settings.scriptFileArgs.toList()
    set(value) {
      settings.scriptFileArgs = value.toMutableList()
    }

  /**
   * Returns the first problem found as a message, or null when none is found. Only the SHELL
   * method is checked here. For ADB and FLASH, an unset command only shows up as an
   * ExecutionException in getState.
   */
  private fun validate(): String? {
    val deployMethod = this.deployMethod
    if (deployMethod == DeployMethod.SHELL) {
      // The elvis return leaves validate with a message when no shell method is stored, before the
      // when picks a branch.
      when (val shellMethod = this.shellMethod ?: return "Shell script method not found.") {
        ShellMethod.FILE -> {
          val file = scriptFile ?: return "Script file must be specified."
          if (!Files.isRegularFile(Path.of(file))) {
            return "Script file is not valid or does not exist."
          }
          val shellInterpreter = this.shellInterpreter ?: return "Shell interpreter must be specified."
          if (!Files.isRegularFile(Path.of(shellInterpreter))) {
            return "Shell interpreter is not valid or does not exist."
          }
        }

        ShellMethod.TEXT -> {
          // applyEditorTo stores blank text as null, so an empty or whitespace-only script is
          // reported here.
          scriptText ?: return "Script text must be specified."
        }
      }
    }
    return null
  }

  override fun suggestedName(): String? {
    // Name the configuration after the target of the first Soong build task, if any.
    return beforeRunTasks.mapNotNull { (it as? SoongBuildBeforeRunTask)?.state?.target }.getOrNull(0)
      ?: super.suggestedName()
  }

  /**
   * After the base class loads the stored XML state, marks this configuration with
   * DeployableToDevice.KEY set to true, each time it is read.
   */
  override fun readExternal(element: Element) {
    super.readExternal(element)
    putUserData(DeployableToDevice.KEY, true)
  }

  /**
   * Settings come from the environment's run profile rather than from this, and every missing
   * piece ends the run with an ExecutionException. The order is: working directory and lunch
   * target, then device serial, environment, deploy method, command line.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    val myProject = environment.project
    val runConfig = environment.runProfile as SoongDeployRunConfiguration
    val workingDirectory =
      runConfig.workingDirectory ?: throw ExecutionException("Working directory not found.")
    val lunchTarget = runConfig.projectLunchTarget ?: throw ExecutionException("Lunch target not found.")
    val deployTargetContext = DeployTargetContext()
    // A new DeployTargetContext is created per run, and the current provider supplies the target
    // for this project.
    val deployTarget = deployTargetContext.getCurrentDeployTargetProvider().getDeployTarget(myProject)
    val devices = deployTarget.launchDevices(myProject).devices
    // Only the first launched device is used; any further devices are ignored.
    val device = devices.getOrNull(0)

    // A missing device, launched-device future or serial number at any step leads to the same
    // target-not-found error.
    val deviceSerial = device?.launchedDevice?.get()?.serialNumber
      ?: throw ExecutionException(AndroidBundle.message("deployment.target.not.found"))
    val environmentVariables = runConfig.environmentVariables
    // When inheritance is on, project-wide variables form the base. Map plus lets the
    // configuration's own variables win, so project A=1 and configuration A=2 give A=2.
    val configEnv = if (environmentVariables.shouldInheritFromConfig)
      AsfpProjectManager.getInstance(myProject).environmentVariables
    else
      mapOf()
    val combinedMap = configEnv + environmentVariables.vars

    val deployMethod = runConfig.deployMethod ?: throw ExecutionException("Deploy method not found.")
    // Exactly one command line is built per deploy method. The shell checks repeat those in
    // validate because getState does its own checks and does not call validate.
    val line = when (deployMethod) {
      DeployMethod.SHELL -> {
        when (val shellMethod = runConfig.shellMethod ?: throw ExecutionException("Shell script method not specified.")) {
          ShellMethod.FILE -> {
            val file = runConfig.scriptFile ?: throw ExecutionException("Script file not specified.")
            if (!Files.isRegularFile(Path.of(file))) {
              throw ExecutionException("Script file is not valid or does not exist.")
            }
            val shellInterpreter = runConfig.shellInterpreter ?: throw ExecutionException("Shell interpreter not specified.")
            if (!Files.isRegularFile(Path.of(shellInterpreter))) {
              throw ExecutionException("Shell interpreter is not valid or does not exist.")
            }
            createCommandLineForFile(workingDirectory, combinedMap, file, shellInterpreter, runConfig.scriptFileArgs)
          }
          ShellMethod.TEXT -> {
            val text = runConfig.scriptText ?: throw ExecutionException("Script text not found.")
            // Inline script text is run after envsetup and lunch in one bash -c string, with no
            // extra arguments.
            createCommandLineForText(workingDirectory, lunchTarget, combinedMap, text, listOf())
          }
        }
      }
      DeployMethod.ADB -> {
        val adbCommand = runConfig.adbCommand ?: throw ExecutionException("ADB command not found.")
        val args = when (adbCommand) {
          AdbCommand.ADB_INSTALL -> runConfig.adbInstallArgs
          AdbCommand.ADB_PUSH -> runConfig.adbPushArgs
          AdbCommand.ADB_SYNC -> runConfig.adbSyncArgs
        }
        // Picks the argument list that matches the chosen adb command. For example, ADB_SYNC with
        // serial S, lunch target T and args [-f] runs bash -c "source build/envsetup.sh && lunch T
        // && adb -s S sync -f".
        createCommandLineForText(workingDirectory, lunchTarget, combinedMap, adbCommand.createCommand(deviceSerial), args)
      }
      DeployMethod.FLASH -> {
        val flashCommand = runConfig.flashCommand ?: throw ExecutionException("Flash command not found.")
        val args = when (flashCommand) {
          FlashCommand.ADEVICE -> runConfig.adeviceArgs
          FlashCommand.FLASHALL -> runConfig.flashallArgs
        }
        // Same wrapping as adb: the flash command with serial is joined after envsetup and lunch.
        createCommandLineForText(workingDirectory, lunchTarget, combinedMap, flashCommand.createCommand(deviceSerial), args)
      }
    }

    // The deploy method and built command line are passed to the run state along with the
    // configuration itself.
    return SoongDeployRunConfigurationState(environment, myProject, lunchTarget, deployMethod, runConfig, line)
  }

  override fun getConfigurationEditor(): SoongDeployRunConfigurationSettingsEditor {
    return SoongDeployRunConfigurationSettingsEditor(this)
  }

  /**
   * Base checks run first; a non-null message from validate becomes a RuntimeConfigurationError.
   */
  @Throws(RuntimeConfigurationError::class)
  override fun checkConfiguration() {
    super.checkConfiguration()
    val error = validate()
    if (error != null) {
      throw RuntimeConfigurationError(error)
    }
  }

  /**
   * Holds a Swing field for each setting, including argument lists for every adb and flash
   * command, even though only one set is visible at a time. Values in hidden fields are still
   * applied and kept.
   */
  class SoongDeployRunConfigurationSettingsEditor(config: SoongDeployRunConfiguration) : SoongRunConfigurationBaseSettingsEditor<SoongDeployRunConfiguration>(config) {

    val deployMethodComboBox = ComboBox(DeployMethod.entries.toTypedArray())
    val flashCommandComboBox = ComboBox(FlashCommand.entries.toTypedArray())
    val adbCommandComboBox = ComboBox(AdbCommand.entries.toTypedArray())
    val scriptFileButton = JBRadioButton("File")
    val scriptTextButton = JBRadioButton("Text")
    val scriptFileTextField = TextFieldWithBrowseButton().apply {
      addBrowseFolderListener(
        config.project,
        FileChooserDescriptorFactory.singleFile().withTitle("Select Script File")
      )
    }
    val shellInterpreterTextField = TextFieldWithBrowseButton().apply {
      addBrowseFolderListener(
        config.project,
        FileChooserDescriptorFactory.singleFile().withTitle("Select Interpreter")
      )
    }

    val scriptTextField = ExpandableTextField()

    val adeviceArgsTextField = ExpandableTextField()
    val flashallArgsTextField = ExpandableTextField()
    val adbInstallArgsTextField = ExpandableTextField()
    val adbPushArgsTextField = ExpandableTextField()
    val adbSyncArgsTextField = ExpandableTextField()
    val scriptFileArgsTextField = ExpandableTextField()

    /**
     * Visibility is tied to live selections. The method combo decides which sub-selector and
     * argument block appear, and the inner combo or radio button decides which single row inside
     * that block appears.
     */
    private val panel = panel {
      row {
        cell(deployMethodComboBox).label("Deploy via:")
        panel { row { cell(adbCommandComboBox) } }
          .visibleIf(deployMethodComboBox.selectedValueIs(DeployMethod.ADB))
        panel { row { cell(flashCommandComboBox) } }
          .visibleIf(deployMethodComboBox.selectedValueIs(DeployMethod.FLASH))
        panel {
          buttonsGroup {
            row {
              cell(scriptFileButton)
              cell(scriptTextButton)
            }
          }
        }
          .visibleIf(deployMethodComboBox.selectedValueIs(DeployMethod.SHELL))


      }

      // Each argument row needs both conditions: its block shows only for ADB, and the row shows
      // only for its own adb command.
      indent {
        row("Arguments:") {
          cell(adbInstallArgsTextField).align(AlignX.FILL)
        }.visibleIf(adbCommandComboBox.selectedValueIs(AdbCommand.ADB_INSTALL))

        row("Arguments:") {
          cell(adbPushArgsTextField).align(AlignX.FILL)
        }.visibleIf(adbCommandComboBox.selectedValueIs(AdbCommand.ADB_PUSH))

        row("Arguments:") {
          cell(adbSyncArgsTextField).align(AlignX.FILL)
        }.visibleIf(adbCommandComboBox.selectedValueIs(AdbCommand.ADB_SYNC))
      }.visibleIf(deployMethodComboBox.selectedValueIs(DeployMethod.ADB))

      indent {
        row("Arguments:") {
          cell(adeviceArgsTextField).align(AlignX.FILL)
        }.visibleIf(flashCommandComboBox.selectedValueIs(FlashCommand.ADEVICE))

        row("Arguments:") {
          cell(flashallArgsTextField).align(AlignX.FILL)
        }.visibleIf(flashCommandComboBox.selectedValueIs(FlashCommand.FLASHALL))
      }.visibleIf(deployMethodComboBox.selectedValueIs(DeployMethod.FLASH))

      // The script file, its options and the interpreter rows follow the File radio button, and
      // the text row follows the Text radio button; buttonsGroup keeps the two buttons exclusive.
      indent {
        row("Script File:") {
          cell(scriptFileTextField).align(AlignX.FILL)
        }.visibleIf(scriptFileButton.selected)
        row("Script Options:") {
          cell(scriptFileArgsTextField).align(AlignX.FILL)
        }.visibleIf(scriptFileButton.selected)
        row("Interpreter:") {
          cell(shellInterpreterTextField).align(AlignX.FILL)
        }.visibleIf(scriptFileButton.selected)
        row("Script Text:") {
          cell(scriptTextField).align(AlignX.FILL)
        }.visibleIf(scriptTextButton.selected)

      }.visibleIf(deployMethodComboBox.selectedValueIs(DeployMethod.SHELL))

      separator(JBColor.LIGHT_GRAY)

      // The base editor's component is embedded below the separator, so base settings share this
      // one panel.
      row { cell(super.createEditor()).align(AlignX.FILL) }
    }

    /**
     * Runs after the property initializers above, so panel and fields already exist when resetUI
     * fills them. Registering with the project ties this editor's disposal to the project.
     */
    init {
      Disposer.register(config.project, this)
      resetUI(config)
    }

    /**
     * Fills unset values with defaults: SHELL, ADEVICE, ADB_SYNC, the File button and /bin/bash as
     * interpreter. Argument lists are shown space-joined, and applyEditorTo splits them again on
     * whitespace. As a result, an argument that contains a space comes back as several arguments.
     */
    private fun resetUI(config: SoongDeployRunConfiguration) {
      deployMethodComboBox.selectedItem = config.deployMethod ?: DeployMethod.SHELL
      flashCommandComboBox.selectedItem = config.flashCommand ?: FlashCommand.ADEVICE
      adbCommandComboBox.selectedItem = config.adbCommand ?: AdbCommand.ADB_SYNC

      if (config.shellMethod == ShellMethod.TEXT) {
        scriptTextButton.isSelected = true
      } else {
        scriptFileButton.isSelected = true
      }

      scriptFileTextField.text = config.scriptFile ?: ""
      shellInterpreterTextField.text = config.shellInterpreter ?: "/bin/bash"
      scriptTextField.text = config.scriptText ?: ""

      adeviceArgsTextField.text = config.adeviceArgs.joinToString(" ")
      flashallArgsTextField.text = config.flashallArgs.joinToString(" ")
      adbInstallArgsTextField.text = config.adbInstallArgs.joinToString(" ")
      adbPushArgsTextField.text = config.adbPushArgs.joinToString(" ")
      adbSyncArgsTextField.text = config.adbSyncArgs.joinToString(" ")
      scriptFileArgsTextField.text = config.scriptFileArgs.joinToString(" ")
    }

    /**
     * Base fields are reset first, then this editor's fields, then the DialogPanel's own bindings.
     */
    override fun resetEditorFrom(config: SoongDeployRunConfiguration) {
      super.resetEditorFrom(config)
      resetUI(config)
      (component as DialogPanel).reset()
    }

    /**
     * The chosen shell method depends only on the File button; any other state stores TEXT.
     */
    override fun applyEditorTo(config: SoongDeployRunConfiguration) {
      super.applyEditorTo(config)
      (component as DialogPanel).apply()

      config.deployMethod = deployMethodComboBox.selectedItem as DeployMethod?
      config.flashCommand = flashCommandComboBox.selectedItem as FlashCommand?
      config.adbCommand = adbCommandComboBox.selectedItem as AdbCommand?
      config.shellMethod = if (scriptFileButton.isSelected) ShellMethod.FILE else ShellMethod.TEXT
      // Blank text becomes null, which validate and getState report as "not specified".
      config.scriptFile = scriptFileTextField.text.ifBlank { null }
      config.shellInterpreter = shellInterpreterTextField.text.ifBlank { null }
      config.scriptText = scriptTextField.text.ifBlank { null }
      // Splits on runs of whitespace after trimming. "  -a   -b " becomes [-a, -b], and an empty
      // field gives [""], which the filter reduces to an empty list.
      config.adeviceArgs = adeviceArgsTextField.text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
      config.flashallArgs = flashallArgsTextField.text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
      config.adbInstallArgs = adbInstallArgsTextField.text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
      config.adbPushArgs = adbPushArgsTextField.text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
      config.adbSyncArgs = adbSyncArgsTextField.text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
      config.scriptFileArgs = scriptFileArgsTextField.text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
    }

    /**
     * Returns the panel built once at construction; resets and applies reuse it.
     */
    override fun createEditor(): JComponent {
      return panel
    }
  }

  /**
   * In createCommandLineForText an empty args list joins with prefix to " ", which ifBlank turns
   * into "", so no trailing space follows the command. createCommandLineForFile passes the script
   * path and each argument as separate parameters to the interpreter, with no shell wrapping.
   */
  companion object {
    /**
     * Create a command line which sources env setup from AOSP repo and lunches target and then operates.
     * This requires operation to run on a shell environment so that AOSP code can be executed.
     */
    fun createCommandLineForText(
      workingDirectory: String,
      lunchTarget: String,
      env: Map<String, String>,
      command: String,
      args: List<String>
    ): GeneralCommandLine = GeneralCommandLine()
      .withWorkDirectory(workingDirectory)
      .withEnvironment(env)
      .withExePath("/bin/bash")
      .withParameters("-c")
      .withParameters(
        listOf(
          "source build/envsetup.sh",
          "lunch %s".format(lunchTarget),
          command + (args.joinToString(" ", prefix = " ").ifBlank { "" }),
        )
          .joinToString(" && "))

    /**
     * Create a command line which operates through invoking shell script processed by a specified interpter.
     */
    fun createCommandLineForFile(
      workingDirectory: String,
      env: Map<String, String>,
      scriptPath: String,
      interpreterPath: String,
      args: List<String>
    ): GeneralCommandLine = GeneralCommandLine()
      .withWorkDirectory(workingDirectory)
      .withEnvironment(env)
      .withExePath(interpreterPath)
      .withParameters(scriptPath)
      .withParameters(args)

    /**
     * Builds a Soong run event marked as on-device and records it under the project's id.
     */
    fun logDeployEvent(project: Project, lunchTarget: String, deployMethod: DeployMethod, flashCommand: FlashCommand?) {
      val event = AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.SOONG_RUN_EVENT)
        .setSoongRunEvent(
          SoongRunEvent.newBuilder()
            .setCommand(if (deployMethod == DeployMethod.FLASH) {
              // Only FLASH deploys give a specific command. A null flash command, like every ADB
              // or SHELL deploy, is logged as UNKNOWN.
              when (flashCommand) {
                FlashCommand.ADEVICE -> SoongRunEvent.Command.ADEVICE
                FlashCommand.FLASHALL -> SoongRunEvent.Command.FLASHALL
                else -> SoongRunEvent.Command.UNKNOWN
              }
            } else {
              SoongRunEvent.Command.UNKNOWN
            })
            .setLunchTarget(lunchTarget)
            .setOnDevice(true)
        )

      UsageTracker.log(event.withProjectId(project))
    }
  }
}
