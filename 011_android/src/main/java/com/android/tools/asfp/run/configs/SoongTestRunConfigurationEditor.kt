/*
 * Builds the settings editor for a Soong run configuration as a set of fragments. Each edit to the
 * module field starts a background resolution to a ModuleKind. That kind decides which fragments
 * are available, which of device and host can be picked, and whether the launch template is kept
 * per machine (native kinds) or as one attach template (Android kinds). The active template lives
 * in a DapLaunchTemplateModel that the cards, phase fields and launch JSON editor all edit, and
 * its defaults come from DapTargets resolutions. resetEditorFrom loads all of this from the
 * configuration and applyEditorTo folds it back. Background jobs run in editorScope and apply
 * their results on the EDT, while the resetting flag keeps programmatic reloads from reporting
 * user edits.
 */
package com.android.tools.asfp.run.configs

import com.android.altlang.dap.androiddebugger.DapAndroidDebugger
import com.android.altlang.dap.androiddebugger.DapDebuggerKind
import com.android.altlang.dap.androiddebugger.DapNativeDebuggerState
import com.android.altlang.dap.androiddebugger.LaunchTemplateChanges
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.runkit.cards.DapCardContext
import com.android.altlang.dap.runkit.cards.DapCardProvider
import com.android.altlang.dap.runkit.cards.DapCardResolver
import com.android.altlang.dap.runkit.cards.DapCardSet
import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.android.altlang.dap.runkit.ui.DapCardsSection
import com.android.altlang.dap.runkit.ui.DapLaunchJsonField
import com.android.altlang.dap.runkit.ui.DapPhaseField
import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetSelection
import com.android.altlang.dap.targets.DapTargets
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUp
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.run.contexts.AndroidBpContext
import com.android.tools.asfp.run.env.EnvironmentVariables
import com.android.tools.asfp.run.env.EnvironmentVariablesTextFieldWithBrowseButton
import com.android.tools.asfp.run.nativebinary.NativeBinaryModule
import com.android.tools.asfp.run.nativetest.NativeTestAtestDeployBeforeRunProvider
import com.android.tools.asfp.run.nativetest.NativeTestFilter
import com.android.tools.asfp.run.nativetest.NativeTestModule
import com.android.tools.asfp.run.nativetest.NativeTestPreparer
import com.android.tools.asfp.run.nativetest.NativeTestSelection
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.ui.BeforeRunComponent
import com.intellij.execution.ui.BeforeRunFragment
import com.intellij.execution.ui.RunConfigurationFragmentedEditor
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.TagButton
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.PanelWithAnchor
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.TextFieldWithAutoCompletionListProvider
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.util.application
import com.intellij.util.execution.ParametersListUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.util.EnumMap
import java.util.function.BiConsumer
import java.util.function.Predicate
import javax.swing.ButtonGroup
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragmented editor for [SoongTestRunConfiguration]; which fragments show depends on the module's kind.
 */
class SoongTestRunConfigurationEditor(
  private val config: SoongTestRunConfiguration,
  // The dispatcher module resolution runs on.
  private val resolveDispatcher: CoroutineDispatcher,
) : RunConfigurationFragmentedEditor<SoongTestRunConfiguration>(config) {

  // Completes Soong module names for the module field.
  private val moduleCompletion =
    ModuleNameCompletionProvider(config.project)

  // The Soong module name.
  @VisibleForTesting
  val testModuleTextField: TextFieldWithAutoCompletion<String> =
    TextFieldWithAutoCompletion(config.project, moduleCompletion, true, null)
  // Jumps to the module's declaration in Android.bp.
  @VisibleForTesting
  val goToBlueprintLink: ActionLink =
    ActionLink("Go to Android.bp") { goToBlueprint() }.apply { font = JBUI.Fonts.smallFont() }
  // Shown under the module field while the project is indexing and module info isn't ready yet.
  @VisibleForTesting
  val indexingLabel: JBLabel =
    JBLabel("Waiting for indexing...").apply {
      font = JBUI.Fonts.smallFont()
      foreground = JBUI.CurrentTheme.ContextHelp.FOREGROUND
      // Hidden until onModuleChanged finds the project dumb with module info not yet ready;
      // goToBlueprintLink is hidden exactly when this label is shown.
      isVisible = false
    }
  /**
   * Written to config.launchActivity verbatim, so clearing it stores an empty string; the
   * fragment's initiallyVisible treats empty and null alike, so either way it starts hidden.
   */
  @VisibleForTesting
  val launchActivityTextField: JBTextField = JBTextField().apply { emptyText.text = "Launcher activity" }
  /**
   * Its text goes straight to config.className; resetModuleField later suggests modules from the
   * saved class name, not from what is typed here.
   */
  @VisibleForTesting
  val testClassTextField: JBTextField = JBTextField()
  /**
   * Written to config.methodName verbatim; an empty value makes the method fragment start hidden
   * on the next reset.
   */
  @VisibleForTesting
  val testMethodTextField: JBTextField = JBTextField()
  /**
   * Split on runs of whitespace by atestArgs; every edit re-renders the "Deploy with atest"
   * tooltip through the document listener added in init.
   */
  @VisibleForTesting
  val commandArgsTextField: JBTextField = JBTextField()
  /**
   * Read and written with ParametersListUtil, so quoted arguments survive: the text -a "x y"
   * parses to the two arguments -a and x y, and joining them gives the quoted text back.
   */
  @VisibleForTesting
  val programArgsTextField: RawCommandLineEditor = RawCommandLineEditor()
  /**
   * Offered only for a device launch of a kind with launch options; see the runAsRoot fragment's
   * available check.
   */
  @VisibleForTesting
  val runAsRootCheckBox: JBCheckBox = JBCheckBox("Run as root (adb root)")
  // The init service to stop before launching on a device.
  @VisibleForTesting
  val initServiceTextField: JBTextField = JBTextField()
  // Environment variables of the configuration.
  @VisibleForTesting
  val environmentTextField: EnvironmentVariablesTextFieldWithBrowseButton =
    EnvironmentVariablesTextFieldWithBrowseButton(config.project, config.environmentVariables)
  // Environment variables passed to the binary itself.
  @VisibleForTesting
  val programEnvironmentTextField: EnvironmentVariablesTextFieldWithBrowseButton =
    EnvironmentVariablesTextFieldWithBrowseButton(config.project, config.programEnvironment)

  /** Where to run: on a device or on the host (see [NativeTestMachine]). */
  @VisibleForTesting
  val deviceRadioButton: JBRadioButton = JBRadioButton(NativeTestMachine.DEVICE.displayName)
  /**
   * Paired with deviceRadioButton in a ButtonGroup built in createRunFragments; selectedMachine
   * reads "host not selected" as DEVICE, so having neither button selected counts as the device.
   */
  @VisibleForTesting
  val hostRadioButton: JBRadioButton = JBRadioButton(NativeTestMachine.HOST.displayName)

  /**
   * Lists the debuggers of the configuration's debugger context by display name; init then settles
   * the starting selection through selectAndroidDebugger, which may change the item chosen here.
   */
  @VisibleForTesting
  val debuggerTypeComboBox: ComboBox<AndroidDebugger<*>> =
    ComboBox(CollectionComboBoxModel(config.androidDebuggerContext.androidDebuggers)).apply {
      renderer = textListCellRenderer("") { debuggerType -> debuggerType.displayName }
      selectedItem = config.androidDebuggerContext.androidDebugger
    }

  // Resolves the debug targets the launch defaults come from.
  internal val targets = DapTargets.getInstance(config.project)
  /**
   * A SupervisorJob whose parent is the targets scope's Job: cancelling that scope also cancels
   * this editor's work, and one failed child job does not cancel the others. disposeEditor cancels
   * it through editorScope.
   */
  private val editorJob = SupervisorJob(targets.scope.coroutineContext[Job])
  /**
   * Keeps the targets scope's context elements but swaps in editorJob, so every launch below can
   * be cancelled together without touching the targets scope itself.
   */
  private val editorScope = CoroutineScope(targets.scope.coroutineContext + editorJob)
  /**
   * The most recent background defaults resolution; refreshDefaults cancels it before starting
   * another, so a slow, stale resolution cannot overwrite newer defaults.
   */
  private var defaultsJob: Job? = null
  // At most one module resolution in flight: a new one cancels any prior run.
  private var moduleChangeJob: Job? = null
  /**
   * The pending wait for smart mode; refreshWhenSmart starts no second wait while this one is
   * active.
   */
  private var smartWaitJob: Job? = null

  // The module-derived kind driving which fragments show and which machines are offered;
  // AtestOnly until resolved.
  internal var kind: ModuleKind = ModuleKind.AtestOnly
  // The module whose rule type was last resolved, and that rule type; [applyEditorTo] stores the
  // rule type only for that module.
  internal var resolvedRuleTypeModule: String? = null
  /**
   * Compared with the module name in the module fragment's apply; for a different module the
   * configuration keeps its stored rule type.
   */
  internal var resolvedRuleType: String? = null

  // The machine whose template is loaded, and the saved launch template text per machine.
  internal var currentMachine: NativeTestMachine = config.machine
  /**
   * Filled for every NativeTestMachine entry on reset. The active machine's entry goes stale while
   * the model is edited, until saveActiveTemplateText copies the model back into it.
   */
  internal val templateTexts: EnumMap<NativeTestMachine, String> =
    EnumMap(NativeTestMachine::class.java)
  // The single (attach) launch template of an Android module.
  private var attachTemplateText: String = ""
  // Resolved launch defaults per machine.
  internal val defaults: EnumMap<NativeTestMachine, Map<String, Any>> =
    EnumMap(NativeTestMachine::class.java)
  // The Android module's single (attach) defaults; empty until loaded.
  internal var attachDefaults: Map<String, Any> = emptyMap()
  // The text and template the UI was last loaded from.
  internal var loadedTemplateText: String = ""
  /**
   * The model's template right after the last loadTemplateText. refreshDefaults compares the model
   * with it to tell whether the user has edited since, and reloads with new defaults only when
   * they are equal.
   */
  internal var loadedTemplate: Map<String, Any> = emptyMap()
  // Test modules whose sources include the configured class, mapped to whether they run on a device.
  private val computedModules = mutableMapOf<String, Boolean>()
  // Set while [resetEditorFrom] replaces the fields, so they don't report spurious modifications.
  internal var resetting = false

  // The LLDB cards' model; its default is the active machine's (or the attach) defaults.
  @VisibleForTesting
  internal val model: DapLaunchTemplateModel = DapLaunchTemplateModel().apply {
    // A lambda, so each call reads the current kind and machine: after a switch from DEVICE to
    // HOST for a native test, defaults[HOST] becomes the baseline for isDefault and the reset
    // link.
    defaultTemplateSupplier = { activeDefaultTemplate() }
  }
  /**
   * The JSON text view of model; registered for disposal in init, and its text can hold JSON that
   * does not parse, which currentTemplateText then keeps verbatim.
   */
  private val launchJsonField = DapLaunchJsonField(model, config.project)
  /**
   * Gets cardContext as a function reference, so the cards always see the current kind's language
   * and request kind; it is also given the JSON field's validity check.
   */
  internal val cardsSection = DapCardsSection(model, ::cardContext) { launchJsonField.isTextValid }
  /**
   * Its visibility is kept by updateResetLink; clicking it runs resetToDefaults.
   */
  private val resetLink = ActionLink("Reset to defaults") { resetToDefaults() }

  // The LLDB template fragments, available only with an LLDB debugger.
  private val templateFragments = mutableListOf<SettingsEditorFragment<SoongTestRunConfiguration, *>>()
  /**
   * Holds the before-launch task tags; init watches its children so each added "Deploy with atest"
   * tag gets the command tooltip.
   */
  private val beforeRunComponent = BeforeRunComponent(this)

  /**
   * The starting debugger is selected before the combo box listener is attached, so that first
   * selection never reaches onDebuggerTypeChanged.
   */
  init {
    Disposer.register(this, launchJsonField)
    Disposer.register(this, cardsSection)
    // Each validity notification from the JSON field re-renders the cards and the reset link; the
    // editor reports a change only when it is not in the middle of a reset.
    launchJsonField.addValidityListener {
      cardsSection.refresh()
      updateResetLink()
      if (!resetting) fireEditorStateChanged()
    }
    // Every model change from the cards, phase fields or JSON editor updates the reset link and
    // marks the editor modified, unless a reset is loading values.
    model.addListener {
      updateResetLink()
      if (!resetting) fireEditorStateChanged()
    }
    // Fires on every change of the module text, including the programmatic set in
    // resetModuleField, so each keystroke restarts module resolution.
    testModuleTextField.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        onModuleChanged()
      }
    })
    // Both buttons go to onMachineSelected, which returns at once when the picked machine is
    // already current.
    deviceRadioButton.addActionListener { onMachineSelected() }
    hostRadioButton.addActionListener { onMachineSelected() }
    // The persisted debugger id may match no listed debugger; selectAndroidDebugger then falls
    // back to Auto or to the first one.
    val selectedDebugger = config.androidDebuggerContext.debuggerType
    selectAndroidDebugger(selectedDebugger)
    debuggerTypeComboBox.addActionListener { onDebuggerTypeChanged() }
    // Keeps the deploy tooltip's command in step with the atest arguments as they are typed.
    commandArgsTextField.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: javax.swing.event.DocumentEvent) {
        updateDeployTooltips()
      }
    })
    // Re-show the "Deploy with atest" command when the pre-launch list changes (its args are in
    // the tooltip).
    beforeRunComponent.addContainerListener(object : ContainerAdapter() {
      // Only TagButton children are handled; updateDeployTooltip then ignores any tag other than
      // the atest deploy task.
      override fun componentAdded(e: ContainerEvent) {
        (e.child as? TagButton)?.let { updateDeployTooltip(it) }
      }
    })
    // Refresh the module-dependent state once indexing is done.
    editorScope.launch {
      // A smartReadAction with an empty body only suspends until indexing ends; the module state
      // is then recomputed on the EDT under any modality, so it also runs while the settings
      // dialog is modal.
      smartReadAction(config.project) {}
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) { onModuleChanged() }
    }
  }

  /**
   * Called by the base editor. The order of the adds below is the order of the fragments:
   * before-launch tasks, module, launch activity, machine, class and method filters, atest and
   * program arguments, program environment, root and init-service options, environment, debugger
   * type, then the LLDB template fragments.
   */
  override fun createRunFragments(): MutableList<SettingsEditorFragment<SoongTestRunConfiguration, *>> {
    val fragments = mutableListOf<SettingsEditorFragment<SoongTestRunConfiguration, *>>()

    // The before-launch tasks.
    fragments.add(BeforeRunFragment.createBeforeRun(beforeRunComponent, null))
    // Adds the standard before-launch group fragments next to the before-run list.
    fragments.addAll(BeforeRunFragment.createGroup())

    // The indexing indicator and the Android.bp link sit under the module field.
    val moduleUnder =
      JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(3), 0)).apply {
        // Transparent so the panel blends into the settings background.
        isOpaque = false
        add(indexingLabel)
        add(goToBlueprintLink)
      }
    // Puts the completion field in the center and the indexing label and link row under it.
    val moduleInput = JPanel(BorderLayout()).apply {
      isOpaque = false
      add(testModuleTextField, BorderLayout.CENTER)
      add(moduleUnder, BorderLayout.SOUTH)
    }
    // getComponent is overridden to return the composite panel, while setLabelFor below points the
    // label's mnemonic at the text field itself rather than at the panel.
    val moduleField = object : LabeledComponent<JPanel>() {
      override fun getComponent(): JPanel = moduleInput
    }.apply {
      component = moduleInput
      text = "Module:"
      labelLocation = BorderLayout.WEST
      label.setLabelFor(testModuleTextField)
    }
    // Always available and not removable. apply stores the trimmed name from moduleText, so a
    // blank field stores null.
    fragments.add(
      fragment(
        id = "soong.test.module",
        name = "Module",
        group = null,
        component = moduleField,
        reset = { config, _ -> resetModuleField(config) },
        apply = { config, _ ->
          config.moduleName = moduleText()
          // Store the resolved rule type only for the module it was resolved for.
          if (config.moduleName == resolvedRuleTypeModule) resolvedRuleType?.let { config.moduleRuleType = it }
        },
        initiallyVisible = { true },
        available = { true },
        onUserHide = null,
      ).apply {
        // The editor getter makes the text field, not the wrapper panel, the fragment's focus
        // target.
        isRemovable = false
        setEditorGetter { testModuleTextField }
      }
    )

    // An optional launch activity override, shown only where the module kind uses one.
    val launchActivityLabel = LabeledComponent.create(launchActivityTextField, "Launch activity:", BorderLayout.WEST)
    // Available only when the current kind shows a launch activity; hiding it by hand clears the
    // field, so apply then stores an empty value.
    fragments.add(
      fragment(
        id = "soong.test.launchActivity",
        name = "Launch activity",
        group = null,
        launchActivityLabel,
        reset = { config, _ -> launchActivityTextField.text = config.launchActivity.orEmpty() },
        apply = { config, _ -> config.launchActivity = launchActivityTextField.text },
        initiallyVisible = { config -> !config.launchActivity.isNullOrEmpty() },
        available = { kind.showsLaunchActivity },
        onUserHide = { launchActivityTextField.text = "" },
      )
    )

    // Device vs host, shown only where the module kind offers the choice.
    ButtonGroup().apply {
      // The group makes the two radio buttons mutually exclusive; nothing else refers to it
      // afterwards.
      add(deviceRadioButton)
      add(hostRadioButton)
    }
    val machinePanel =
      JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        add(deviceRadioButton)
        // A fixed gap between the two buttons, scaled for the screen's density.
        add(Box.createHorizontalStrut(JBUI.scale(16)))
        add(hostRadioButton)
      }
    val machineLabel = LabeledComponent.create(machinePanel, "Run on:", BorderLayout.WEST)
    // reset sets the buttons straight from the configuration; setting isSelected fires no action
    // listener, so updateMachineAvailability then moves an unsupported selection onto a supported
    // machine.
    fragments.add(
      fragment(
        id = "soong.test.machine",
        name = "Run on",
        group = null,
        machineLabel,
        reset = { config, _ ->
          deviceRadioButton.isSelected = config.machine == NativeTestMachine.DEVICE
          hostRadioButton.isSelected = config.machine == NativeTestMachine.HOST
          updateMachineAvailability()
        },
        apply = { config, _ -> config.machine = selectedMachine() },
        initiallyVisible = { true },
        available = { kind.showsMachineChooser },
        onUserHide = null,
      ).apply { isRemovable = false }
    )

    // Optional test class and method filters, shown when set.
    fragments.add(
      textFragment(
        "soong.test.class",
        "Class",
        testClassTextField,
        SoongTestRunConfiguration::className,
        { config, text -> config.className = text },
      )
    )
    // Uses the same textFragment helper as the class filter, so it lives in the Test group and
    // shows only where the kind has a test filter.
    fragments.add(
      textFragment(
        "soong.test.method",
        "Method",
        testMethodTextField,
        SoongTestRunConfiguration::methodName,
        { config, text -> config.methodName = text },
      )
    )

    // Extra atest flags.
    val atestArgsLabel = LabeledComponent.create(commandArgsTextField, "atest arguments:", BorderLayout.WEST)
    // reset joins with single spaces and apply splits on runs of whitespace, so "-v   --x" comes
    // back as "-v --x" after a round trip.
    fragments.add(
      fragment(
          id = "soong.test.atestArgs",
          name = "atest arguments",
          group = SoongTestRunConfigurationEditor.GROUP_TEST,
          atestArgsLabel,
          reset = { config, _ -> commandArgsTextField.text = config.commandArgs.joinToString(" ") },
          apply = { config, _ -> config.commandArgs = atestArgs() },
          initiallyVisible = { config -> config.commandArgs.isNotEmpty() },
          available = { kind.showsAtestArgs },
          onUserHide = { commandArgsTextField.text = "" },
        )
        .apply {
          setActionHint(
            "Extra arguments for atest, also passed when \"Deploy with atest\" prepares a native test for debugging on a device"
          )
        }
    )

    // The binary's own arguments; for a test, only when debugging.
    val programArgsLabel = LabeledComponent.create(programArgsTextField, "Program arguments:", BorderLayout.WEST)
    // Available under the same kind check as the program environment; it starts hidden when the
    // configuration has no program arguments.
    fragments.add(
      fragment(
          id = "soong.test.programArgs",
          name = "Program arguments",
          group = SoongTestRunConfigurationEditor.GROUP_OS,
          programArgsLabel,
          reset = { config, _ -> programArgsTextField.text = ParametersListUtil.join(config.programArgs) },
          apply = { config, _ -> config.programArgs = ParametersListUtil.parse(programArgsTextField.text) },
          initiallyVisible = { config -> config.programArgs.isNotEmpty() },
          available = { kind.showsProgramArgs },
          onUserHide = { programArgsTextField.text = "" },
        )
        .apply { setActionHint("Arguments passed to the binary; for a test, only when debugging and after the test filter") }
    )

    // Environment variables passed to the binary itself; for a test, only when debugging.
    val programEnvironmentLabel =
      LabeledComponent.create(programEnvironmentTextField, "Program environment variables:", BorderLayout.WEST)
    // Starts shown when variables are set or inheritance is turned off; hiding it restores an
    // empty, inheriting environment.
    fragments.add(
      fragment(
          id = "soong.binary.programEnvironment",
          name = "Program environment variables",
          group = SoongTestRunConfigurationEditor.GROUP_OS,
          programEnvironmentLabel,
          reset = { config, _ -> programEnvironmentTextField.reset(config.programEnvironment) },
          apply = { config, _ -> config.programEnvironment = programEnvironmentTextField.env },
          initiallyVisible = { config ->
            config.programEnvironment.vars.isNotEmpty() || !config.programEnvironment.shouldInheritFromConfig
          },
          available = { kind.showsProgramArgs },
          onUserHide = { programEnvironmentTextField.reset(EnvironmentVariables(emptyMap(), true)) },
        )
        .apply { setHint("Environment variables passed to the binary; for a test, only when debugging.") }
    )

    // Run the binary as root (adb root); only for launches on a device.
    fragments.add(
      fragment(
          id = "soong.binary.runAsRoot",
          name = "Run as root",
          group = SoongTestRunConfigurationEditor.GROUP_OS,
          runAsRootCheckBox,
          reset = { config, _ -> runAsRootCheckBox.isSelected = config.runAsRoot },
          apply = { config, _ -> config.runAsRoot = runAsRootCheckBox.isSelected },
          initiallyVisible = { true },
          available = { kind.showsLaunchOptions && currentMachine == NativeTestMachine.DEVICE },
          onUserHide = null,
        )
        .apply { isRemovable = false }
    )

    // The init service to stop before launching; only for launches on a device.
    val initServiceLabel = LabeledComponent.create(initServiceTextField, "Init service to stop:", BorderLayout.WEST)
    // Shares the device-only availability of the root option, so it disappears when the host is
    // picked.
    fragments.add(
      fragment(
          id = "soong.binary.initService",
          name = "Init service to stop",
          group = SoongTestRunConfigurationEditor.GROUP_OS,
          initServiceLabel,
          reset = { config, _ -> initServiceTextField.text = config.initServiceToStop.orEmpty() },
          apply = { config, _ -> config.initServiceToStop = initServiceTextField.text },
          initiallyVisible = { config -> !config.initServiceToStop.isNullOrEmpty() },
          available = { kind.showsLaunchOptions && currentMachine == NativeTestMachine.DEVICE },
          onUserHide = { initServiceTextField.text = "" },
        )
        .apply { setActionHint("The init service to stop before launching, such as the one that runs this binary") }
    )

    // Environment variables of the configuration, available for any module.
    val environmentLabel = LabeledComponent.create(environmentTextField, "Environment variables:", BorderLayout.WEST)
    // The only fragment here besides the module field that is available for every module kind.
    fragments.add(
      fragment(
          id = "soong.test.environment",
          name = "Environment variables",
          group = SoongTestRunConfigurationEditor.GROUP_OS,
          environmentLabel,
          reset = { config, _ -> environmentTextField.reset(config.environmentVariables) },
          apply = { config, _ -> config.environmentVariables = environmentTextField.env },
          // Shown when the config has variables, or when it opts out of inheriting the environment.
          initiallyVisible = { config ->
            config.environmentVariables.vars.isNotEmpty() || !config.environmentVariables.shouldInheritFromConfig
          },
          available = { true },
          onUserHide = { environmentTextField.reset(EnvironmentVariables(emptyMap(), true)) },
        )
        .apply {
          // The hint text is shown under the field while the fragment is visible.
          setHint(
            "Semicolon-separated list of vars: KEY1=VAL1; KEY2=VAL2. Changing these may invalidate the Soong build cache."
          )
        }
    )

    // The Android debugger type selector.
    fragments.add(androidDebuggerFragment())

    // The LLDB template fragments.
    fragments.addAll(debuggerFragments())

    // The base editor stores this list, and updateFragmentVisibility later walks it.
    return fragments
  }

  /**
   * Shown only where the kind has an Android debugger. It starts visible only when the stored
   * debugger id is not Auto.
   */
  private fun androidDebuggerFragment(): SettingsEditorFragment<SoongTestRunConfiguration, *> {
    val label = LabeledComponent.create(debuggerTypeComboBox, "Debug type:", BorderLayout.WEST)
    return fragment(
      id = ANDROID_DEBUGGER_FRAGMENT_ID,
      name = "Debug type",
      group = SoongTestRunConfigurationEditor.GROUP_DEBUGGER,
      component = label,
      reset = { config, _ -> selectAndroidDebugger(config.androidDebuggerContext.debuggerType) },
      apply = { config, _ ->
        // Keep the persisted id when nothing is selected.
        selectedAndroidDebugger()?.let { debuggerType -> config.androidDebuggerContext.debuggerType = debuggerType.id }
      },
      initiallyVisible = { config -> config.androidDebuggerContext.debuggerType != DapDebuggerKind.AUTO.id },
      available = { kind.showsAndroidDebugger },
      // Resets the debugger type to Auto.
      onUserHide = { selectAndroidDebugger(DapDebuggerKind.AUTO.id) },
    )
  }

  /**
   * Every fragment built through templateFragment is also recorded in templateFragments, which
   * resetToDefaults walks.
   */
  private fun debuggerFragments(): List<SettingsEditorFragment<SoongTestRunConfiguration, *>> = buildList {
    // The LLDB cards, with a reset link below them.
    val header =
      JPanel(BorderLayout()).apply {
        isOpaque = false
        add(cardsSection, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(resetLink) }, BorderLayout.SOUTH)
      }
    // Starts shown when the model differs from its defaults or the JSON text does not parse;
    // hiding it resets the whole template.
    add(
      templateFragment(
        "soong.test.lldbCards",
        "LLDB options",
        header,
        initiallyVisible = { !model.isDefault || !launchJsonField.isTextValid },
        onUserHide = { resetToDefaults() },
      )
    )
    // One fragment per command phase and per contributed editor.
    val catalog = DapCardProvider.merged(cardContext()) ?: DapCardSet()
    // The catalog is taken from cardContext() once, when the fragments are built, so later kind
    // changes do not add or remove phase and editor fragments; with no merged catalog it is empty.
    for (playbook in catalog.phases) {
      // Each phase field is disposed with the editor.
      val field = DapPhaseField(model, playbook).also { Disposer.register(this@SoongTestRunConfigurationEditor, it) }
      // Starts shown only when this phase's command list differs from the default template's;
      // hiding it copies the default's entry for the key back into the model.
      add(
        templateFragment(
          "soong.test.phase." + playbook.key,
          playbook.displayName,
          field,
          initiallyVisible = {
            DapCardResolver.phaseList(model.template(), playbook.key) !=
              DapCardResolver.phaseList(model.defaultTemplateSupplier(), playbook.key)
          },
          onUserHide = { model.setEntry(playbook.key, model.defaultTemplateSupplier()[playbook.key]) },
        )
      )
    }
    // A contributed editor starts shown only when it holds a value and the model is not at its
    // defaults; hiding it clears that value.
    for (contribution in catalog.editors) add(
      templateFragment(
        "soong.test.editor." + contribution.id,
        contribution.title,
        contribution.createComponent(model),
        initiallyVisible = { contribution.hasValue(model) && !model.isDefault },
        onUserHide = { contribution.clearValue(model) },
      )
    )

    // The launch JSON editor, under a "DAP Settings" separator.
    val sectionHeader =
      JPanel(BorderLayout()).apply {
        // The separator sits above the JSON editor inside the same fragment component, so both
        // hide together.
        isOpaque = false
        add(TitledSeparator("DAP Settings"), BorderLayout.NORTH)
        add(launchJsonField.component(), BorderLayout.CENTER)
      }
    // Starts shown whenever the model differs from its defaults; hiding it reloads the defaults
    // into the model.
    add(
      templateFragment(
        "soong.test.launchJson",
        "Launch JSON",
        sectionHeader,
        initiallyVisible = { !model.isDefault },
        onUserHide = { model.loadDefault() },
      )
    )
  }

    /**
     * Loading order matters here. Defaults are refreshed before the template is loaded, because an
     * Android template is parsed as changes applied to attachDefaults. super then runs every
     * fragment's reset, and kind resolution is started last. resetting stays true throughout and
     * is cleared in finally even if a step throws.
     */
    override fun resetEditorFrom(settings: SoongTestRunConfiguration) {
      resetting = true
      try {
      resolvedRuleTypeModule = settings.moduleName
      resolvedRuleType = settings.moduleRuleType
      // Use the cached kind if there is one; a rule type that needs a descriptor keeps the current
      // kind until it is resolved.
      kind =
        settings.cachedKindOrNull()
          ?: if (ModuleKind.needsDescriptor(settings.moduleRuleType)) kind
          else ModuleKind.of(settings.moduleName, settings.moduleRuleType, null)
      // Must be set before activeTemplateText below, which picks the template slot from
      // currentMachine.
      currentMachine = settings.machine
      selectAndroidDebugger(settings.androidDebuggerContext.debuggerType)
      // Cleared first so no text from a previously loaded configuration survives; each machine
      // then gets its stored text.
      templateTexts.clear()
      for (machine in NativeTestMachine.entries) templateTexts[machine] = settings.launchJson(machine)
      attachTemplateText = readAttachTemplateText(settings)
      // Also cancels any defaults job still running for the previously loaded configuration.
      refreshDefaults()
      loadTemplateText(activeTemplateText())
      // Runs each fragment's reset lambda. The module fragment's reset calls onModuleChanged,
      // which sees resetting as true and so does not let computedModules override the machine.
      super.resetEditorFrom(settings)
      val resolver = SoongModuleResolver.getInstance(settings.project)
      // Computed once here, so the link's enabled state in resolveKindAfterReset reflects the
      // project state at reset time.
      val dumbWithoutModuleInfo = DumbService.isDumb(settings.project) && !resolver.isModuleInfoReady()
      // Enabled again once the module is known to be declared.
      goToBlueprintLink.isEnabled = false
      updateMachineAvailability()
      updateFragmentVisibility()
      cardsSection.refresh()
      updateResetLink()
      // Started after super.resetEditorFrom, so its cancel of moduleChangeJob stops the job that
      // the module field's reset started.
      resolveKindAfterReset(settings, dumbWithoutModuleInfo)
      } finally {
        resetting = false
      }
    }

  // Resolves the module's kind in the background after a reset, and applies it on the EDT.
  private fun resolveKindAfterReset(settings: SoongTestRunConfiguration, dumbWithoutModuleInfo: Boolean) {
    // Captured before the launch so the background job does not read the configuration's fields
    // again.
    val name = settings.moduleName
    val project = settings.project

    // The link and the resolved rule type are always updated; the kind-dependent reload runs only
    // when the kind really changes. resetting is restored to its earlier value rather than
    // cleared, so a nested call keeps an enclosing reset in force.
    fun apply(name: String?, newKind: ModuleKind, declared: Boolean, ruleType: String?) {
      goToBlueprintLink.isEnabled = !dumbWithoutModuleInfo && declared
      resolvedRuleTypeModule = name
      resolvedRuleType = ruleType
      if (newKind == kind) return
      val wasResetting = resetting
      resetting = true
      try {
        kind = newKind
        updateMachineAvailability()
        refreshDefaults()
        loadTemplateText(activeTemplateText())
        cardsSection.refresh()
        updateResetLink()
        updateFragmentVisibility()
      } finally {
        resetting = wasResetting
      }
    }

    // Keeps at most one module resolution in flight.
    moduleChangeJob?.cancel()
    moduleChangeJob =
      editorScope.launch(resolveDispatcher) {
        // smartReadAction waits for smart mode, so declared is computed only once indexing allows;
        // a null name counts as not declared without any lookup.
        val declared =
          name != null &&
            smartReadAction(project) { SoongModuleResolver.getInstance(project).openFileDescriptorForModule(name) } != null
        val ruleType = settings.moduleRuleType
        // The configuration's cached kind wins; otherwise the kind is derived from the name and
        // stored rule type alone.
        val newKind = settings.cachedKindOrNull() ?: ModuleKind.of(name, ruleType, null)
        // Applied on the EDT under any modality, so it runs while the settings dialog is open.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          apply(name, newKind, declared, ruleType)
        }
      }
  }

    /**
     * super runs every fragment's apply first; the launch templates are then written, since no
     * fragment's apply touches them.
     */
    override fun applyEditorTo(settings: SoongTestRunConfiguration) {
      super.applyEditorTo(settings)
      // Fold the active template into storage, then save it per machine.
      saveActiveTemplateText()
      for (machine in NativeTestMachine.entries) {
        // A machine with no saved text is stored as an empty string, which loadTemplateText later
        // treats as "use defaults".
        settings.setLaunchJson(machine, templateTexts[machine].orEmpty())
      }
      // The attach template is stored in every DAP debugger's state.
      val attach = attachTemplateText.takeIf { it.isNotEmpty() }
      // An empty attach text is stored as null. Each debugger whose state is a
      // DapNativeDebuggerState gets the same text, and states of other types are left alone.
      for (debugger in settings.androidDebuggerContext.androidDebuggers) {
        (settings.androidDebuggerContext.getAndroidDebuggerState<AndroidDebuggerState>(debugger.id) as? DapNativeDebuggerState)
          ?.launchTemplateJson = attach
      }
    }

    /**
     * Cancels every outstanding defaults, module and smart-mode job before the base editor is
     * disposed, so no job applies results to a disposed editor.
     */
    override fun disposeEditor() {
      editorScope.cancel()
      super.disposeEditor()
    }

  /**
   * Exposes the base editor's fragment list.
   */
  @VisibleForTesting internal fun fragmentsForTest(): Collection<SettingsEditorFragment<SoongTestRunConfiguration, *>> = fragments
  @VisibleForTesting internal fun launchJsonFieldForTest(): DapLaunchJsonField = launchJsonField
  @VisibleForTesting internal fun resetLinkForTest(): ActionLink = resetLink
  @VisibleForTesting internal fun moduleCompletionForTest(): TextFieldWithAutoCompletionListProvider<String> = moduleCompletion
  // Whether a defaults or module resolution is still running.
  @VisibleForTesting internal fun defaultsPendingForTest(): Boolean = defaultsJob?.isActive == true || moduleChangeJob?.isActive == true

  // The template text to persist: invalid text verbatim, nothing for the defaults, a diff against
  // the attach defaults for an Android module, else the whole template.
  internal fun currentTemplateText(): String =
    when {
      // Text that does not parse is saved trimmed, and loadTemplateText, failing to parse it
      // again, puts it back into the JSON editor unchanged.
      !launchJsonField.isTextValid -> launchJsonField.text.trim()
      // An empty result is what loadTemplateText reads as "load defaults", so a template equal to
      // its defaults is stored as empty text.
      model.isDefault -> ""
      // For an Android kind the stored diff goes back through loadTemplateText, which parses it as
      // changes and applies them to the attach defaults current at load time.
      kind !is ModuleKind.AndroidApp && kind !is ModuleKind.AndroidTest -> DapLaunchJson.serialize(model.template())
      else -> LaunchTemplateChanges.between(attachDefaults, model.template()).toJson() ?: ""
    }

  // Loads [text] into the model; text that doesn't parse is kept verbatim in the JSON editor.
  internal fun loadTemplateText(text: String) {
    // Saved before any branch, so refreshDefaults can later reload this exact text against newer
    // defaults.
    loadedTemplateText = text
    // Blank text, including whitespace-only text, means the defaults of the active kind and
    // machine.
    if (text.isBlank()) {
      model.loadDefault(this)
      launchJsonField.refreshFromModel()
      loadedTemplate = model.template()
      return
    }
    // The kind at call time decides whether the text is read as changes over attachDefaults or as
    // a whole template.
    val isAndroid = kind is ModuleKind.AndroidApp || kind is ModuleKind.AndroidTest
    // A parse failure of either form, or a failure while applying the changes, leads to onFailure.
    runCatching {
      if (isAndroid) LaunchTemplateChanges.parse(text).applyTo(attachDefaults) else DapLaunchJson.parse(text)
    }.fold(
      onSuccess = { template ->
        model.load(template, this)
        launchJsonField.refreshFromModel()
      },
      onFailure = {
        model.loadDefault(this)
        launchJsonField.editorField.text = text
      },
    )
    // Taken on both the success and the failure path, so the failure snapshot is the default
    // template.
    loadedTemplate = model.template()
  }

  /**
   * Once the defaults are reloaded, each selected template fragment whose visibility test now
   * fails is deselected; a fragment whose test still holds stays shown.
   */
  private fun resetToDefaults() {
    model.loadDefault(this)
    launchJsonField.refreshFromModel()
    for (fragment in templateFragments) {
      // For template fragments the predicate ignores the configuration passed here and checks only
      // the model and the JSON field.
      if (fragment.isSelected && !fragment.isInitiallyVisible(config)) {
        fragment.isSelected = false
      }
    }
    cardsSection.refresh()
    updateResetLink()
    fireEditorStateChanged()
  }

  internal fun updateResetLink() {
    // Shown only when LLDB options apply and there is something to reset: a non-default model or
    // JSON text that does not parse.
    resetLink.isVisible = hasLldbDebugger() && (!model.isDefault || !launchJsonField.isTextValid)
  }

  /**
   * Android kinds share one attach template, so a switch only changes currentMachine. Native kinds
   * save the current machine's text and load the picked machine's. Fragment visibility is
   * refreshed either way because the root and init-service options depend on the machine.
   */
  private fun onMachineSelected() {
    val picked = selectedMachine()
    // Re-selecting the current machine leaves everything as it is.
    if (picked == currentMachine) return
    val isAndroid = kind is ModuleKind.AndroidApp || kind is ModuleKind.AndroidTest
    if (!isAndroid) {
      // Native modules keep one template per machine.
      templateTexts[currentMachine] = currentTemplateText()
      currentMachine = picked
      loadTemplateText(templateTexts[picked].orEmpty())
      cardsSection.refresh()
    } else {
      currentMachine = picked
    }
    updateFragmentVisibility()
    if (!resetting) fireEditorStateChanged()
  }

  /**
   * setSelected fires no action event, so onMachineSelected is called here directly. A disabled
   * button, meaning a machine the kind does not build for, is never selected.
   */
  private fun selectMachine(machine: NativeTestMachine) {
    val button = if (machine == NativeTestMachine.DEVICE) deviceRadioButton else hostRadioButton
    if (!button.isSelected && button.isEnabled) {
      button.isSelected = true
      onMachineSelected()
    }
  }

  /**
   * Neither button selected reads as DEVICE.
   */
  private fun selectedMachine(): NativeTestMachine =
    if (hostRadioButton.isSelected) NativeTestMachine.HOST else NativeTestMachine.DEVICE

  // Enables only the machines the module builds for, and moves the selection onto one of them.
  internal fun updateMachineAvailability() {
    // Each button is enabled only when the kind's machine list contains its machine; a disabled
    // button's tooltip names the module and rule type for native test and device binary kinds.
    for ((machine, button) in listOf(NativeTestMachine.DEVICE to deviceRadioButton, NativeTestMachine.HOST to hostRadioButton)) {
      val supported = kind.machines.contains(machine)
      button.isEnabled = supported
      val module = (kind as? ModuleKind.NativeTest)?.module
      val binaryModule = (kind as? ModuleKind.DeviceBinary)?.module
      val desc =
        module?.let { "'" + it.name + "' (" + it.ruleType + ")" }
          ?: binaryModule?.let { "'" + it.name + "' (" + it.ruleType + ")" }
      button.toolTipText = if (supported) null else desc + " does not build for the " + machine.id + "."
    }
    // For example, with kind.machines holding only HOST while DEVICE is selected, the selection
    // moves to HOST, which also swaps the loaded template for native kinds.
    if (!kind.machines.contains(selectedMachine())) {
      selectMachine(kind.machines.first())
    }
  }

  /**
   * Runs on the EDT for every module text change and after indexing ends. It updates the indexing
   * indicator and disables the link at once, then resolves whether the module is declared, and
   * which kind it has, in the background. Only a kind change reloads defaults and templates.
   */
  internal fun onModuleChanged() {
    val name = moduleText()
    updateDeployTooltips()
    val resolver = SoongModuleResolver.getInstance(config.project)
    // Dumb mode alone is not enough to show the indexing label; the resolver's module info must
    // also be missing.
    val dumbWithoutModuleInfo = DumbService.isDumb(config.project) && !resolver.isModuleInfoReady()
    indexingLabel.isVisible = dumbWithoutModuleInfo
    goToBlueprintLink.isVisible = !dumbWithoutModuleInfo
    goToBlueprintLink.isEnabled = false
    // Only for user edits: if the class lookup mapped "foo_test" to false, typing foo_test selects
    // the host.
    if (!resetting) {
      computedModules[name]?.let { isDevice ->
        selectMachine(if (isDevice) NativeTestMachine.DEVICE else NativeTestMachine.HOST)
      }
    }
    // Makes sure the state is recomputed once indexing ends, since resolution during dumb mode may
    // be incomplete.
    refreshWhenSmart()
    moduleChangeJob?.cancel()
    val project = config.project
    // The configured name and rule type are captured on the EDT before the background job starts.
    val configuredModuleName = config.moduleName
    val configuredRuleType = config.moduleRuleType
    moduleChangeJob =
      editorScope.launch(resolveDispatcher) {
        val declared =
          name != null &&
            smartReadAction(project) { SoongModuleResolver.getInstance(project).openFileDescriptorForModule(name) } != null
        // The configured rule type is known only for the configured module.
        val ruleType = if (name == configuredModuleName) configuredRuleType else null
        // For a module other than the configured one the rule type is null, so the kind is derived
        // from the name alone.
        val newKind = ModuleKind.of(name, ruleType, null)
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          goToBlueprintLink.isEnabled = !dumbWithoutModuleInfo && declared
          resolvedRuleTypeModule = name
          resolvedRuleType = ruleType
          // An unchanged kind keeps the loaded template and defaults as they are.
          if (newKind == kind) return@withContext
          // Saved while the old kind and machine are still current; after the kind changes,
          // activeTemplateText and saveActiveTemplateText would point at a different slot.
          saveActiveTemplateText()
          val wasResetting = resetting
          resetting = true
          try {
            kind = newKind
            updateMachineAvailability()
            refreshDefaults()
            loadTemplateText(activeTemplateText())
            cardsSection.refresh()
            updateResetLink()
            updateFragmentVisibility()
          } finally {
            resetting = wasResetting
          }
        }
      }
  }

  /**
   * A fragment is shown only if it is both available for the current kind or debugger and
   * selected; its hint follows it. The labels of the visible panels are then aligned to a common
   * anchor.
   */
  internal fun updateFragmentVisibility() {
    for (fragment in fragments) {
      val visible = fragment.isAvailable && fragment.isSelected
      fragment.component().isVisible = visible
      fragment.hintComponent?.isVisible = visible
    }
    UIUtil.mergeComponentsWithAnchor(fragments.mapNotNull { it.component() as? PanelWithAnchor }, true)
  }

  // Refreshes the module state once the project leaves dumb mode.
  private fun refreshWhenSmart() {
    // Nothing to wait for when the project is already smart, and no second wait starts while one
    // is pending.
    if (!DumbService.isDumb(config.project) || smartWaitJob?.isActive == true) return
    smartWaitJob =
      editorScope.launch {
        smartReadAction(config.project) {}
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) { onModuleChanged() }
      }
  }

  /**
   * Returns silently when the field is blank or the module has no resolvable declaration.
   */
  private fun goToBlueprint() {
    val name = moduleText() ?: return
    val project = config.project
    val location =
      runReadActionBlocking { SoongModuleResolver.getInstance(project).openFileDescriptorForModule(name) } ?: return
    // Close the settings dialog before navigating.
    DialogWrapper.findInstance(goToBlueprintLink)?.clickDefaultButton()
    // Navigation is queued for a non-modal state, so it runs after the settings dialog closes, and
    // it is skipped if the project is disposed first.
    application.invokeLater({ location.navigate(true) }, ModalityState.nonModal(), project.disposed)
  }

  // Loads the launch defaults of the current kind from the resolution cache, resolving the
  // missing ones in the background.
  internal fun refreshDefaults() {
    // Clears both default stores before anything is resolved, so until a resolution arrives the
    // active defaults are empty maps.
    defaultsJob?.cancel()
    defaults.clear()
    attachDefaults = emptyMap()
    // The kind is read once into k, and background jobs compare against k to drop results that
    // arrive after the kind has changed.
    when (val k = kind) {
      is ModuleKind.NativeTest -> {
        val module = k.module
        for (machine in module.machines) {
          // A cached resolution fills that machine's defaults; a result without an "lldb-dap"
          // entry still stores an empty map, which counts as present.
          targets.cachedResolution(defaultsSelection(module, machine), DapRequestKind.LAUNCH)?.getOrNull()?.let {
            defaults[machine] = it.adapterRequestArgs["lldb-dap"] ?: emptyMap()
          }
        }
        // When every machine is cached there is no background work; otherwise every machine is
        // resolved again, including the cached ones.
        if (module.machines.all { defaults.containsKey(it) }) return
        defaultsJob =
          editorScope.launch {
            val resolved =
              module.machines.associateWith { machine ->
                runCatching { targets.resolve(defaultsSelection(module, machine), DapRequestKind.LAUNCH) }
                  .getOrNull()?.adapterRequestArgs?.get("lldb-dap") ?: emptyMap()
              }
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
              // Results for a kind that is no longer current are dropped.
              if (kind != k) return@withContext
              defaults.putAll(resolved)
              // Reload with the new defaults unless the template was edited since it was loaded.
              if (model.template() == loadedTemplate) {
                val wasResetting = resetting
                resetting = true
                try {
                  loadTemplateText(loadedTemplateText)
                  cardsSection.refresh()
                  updateResetLink()
                } finally {
                  resetting = wasResetting
                }
              }
            }
          }
      }
      is ModuleKind.DeviceBinary -> {
        // Same flow as for native tests, except the selection carries only the module name and
        // machine id, with no test filter.
        val module = k.module
        for (machine in module.machines) {
          targets.cachedResolution(binaryDefaultsSelection(module, machine), DapRequestKind.LAUNCH)?.getOrNull()?.let {
            defaults[machine] = it.adapterRequestArgs["lldb-dap"] ?: emptyMap()
          }
        }
        if (module.machines.all { defaults.containsKey(it) }) return
        defaultsJob =
          editorScope.launch {
            val resolved =
              module.machines.associateWith { machine ->
                runCatching { targets.resolve(binaryDefaultsSelection(module, machine), DapRequestKind.LAUNCH) }
                  .getOrNull()?.adapterRequestArgs?.get("lldb-dap") ?: emptyMap()
              }
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
              if (kind != k) return@withContext
              defaults.putAll(resolved)
              // Reload with the new defaults unless the template was edited since it was loaded.
              if (model.template() == loadedTemplate) {
                val wasResetting = resetting
                resetting = true
                try {
                  loadTemplateText(loadedTemplateText)
                  cardsSection.refresh()
                  updateResetLink()
                } finally {
                  resetting = wasResetting
                }
              }
            }
          }
      }
      is ModuleKind.AndroidApp, is ModuleKind.AndroidTest -> {
        // Falls back from the field's text to the configured name, trimmed; with neither, the
        // attach defaults stay empty and nothing is resolved.
        val name = moduleText() ?: config.moduleName?.trim()?.ifEmpty { null } ?: return
        val selection = attachSelection(name)
        // A cached attach resolution sets the defaults and returns without starting a job.
        targets.cachedResolution(selection, DapRequestKind.ATTACH)?.getOrNull()?.let {
          attachDefaults = it.adapterRequestArgs["lldb-dap"] ?: emptyMap()
          return
        }
        defaultsJob =
          editorScope.launch {
            val resolved =
              runCatching { targets.resolve(selection, DapRequestKind.ATTACH) }
                .getOrNull()?.adapterRequestArgs?.get("lldb-dap") ?: emptyMap()
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
              if (kind != k) return@withContext
              attachDefaults = resolved
              // Reload with the new defaults unless the template was edited since it was loaded.
              if (model.template() == loadedTemplate) {
                val wasResetting = resetting
                resetting = true
                try {
                  loadTemplateText(loadedTemplateText)
                  cardsSection.refresh()
                  updateResetLink()
                } finally {
                  resetting = wasResetting
                }
              }
            }
          }
      }
      is ModuleKind.AtestOnly -> {}
    }
  }

  /**
   * Selects all of the module's tests on the given machine, converted to a DAP target selection.
   */
  internal fun defaultsSelection(module: NativeTestModule, machine: NativeTestMachine): DapTargetSelection =
    NativeTestSelection(module.name, machine, NativeTestFilter.ALL).toDap()

  /**
   * The machine goes in as the "machine" parameter, using the machine's id.
   */
  internal fun binaryDefaultsSelection(moduleName: String, machine: NativeTestMachine): DapTargetSelection =
    DapTargetSelection(DapTargetId("asfp", moduleName), mapOf("machine" to machine.id))

  internal fun binaryDefaultsSelection(module: NativeBinaryModule, machine: NativeTestMachine): DapTargetSelection =
    binaryDefaultsSelection(module.name, machine)

  /**
   * Attach selections carry only the target id, with no machine parameter.
   */
  private fun attachSelection(moduleName: String): DapTargetSelection =
    DapTargetSelection(DapTargetId("asfp", moduleName))

  /**
   * The language profile falls back to "cpp" when the kind reports no LLDB language; the request
   * kind comes from the kind as well.
   */
  private fun cardContext(): DapCardContext =
    DapCardContext(
      LLDB_ADAPTER_ID,
      kind.lldbLanguage?.profileId ?: "cpp",
      kind.debugRequestKind,
      emptyMap(),
      "lldb-dap",
    )

  /**
   * The Android kinds are the ones that use a single attach template and attachDefaults.
   */
  private fun isAndroidModule(): Boolean = kind is ModuleKind.AndroidApp || kind is ModuleKind.AndroidTest

  // An Android module uses LLDB only through a DAP debugger.
  private fun hasLldbDebugger(): Boolean =
    kind.lldbLanguage != null && (!isAndroidModule() || selectedAndroidDebugger() is DapAndroidDebugger)

  /**
   * Null when the combo box has no selection or holds something other than an AndroidDebugger.
   */
  private fun selectedAndroidDebugger(): AndroidDebugger<*>? = debuggerTypeComboBox.selectedItem as? AndroidDebugger<*>

  // Selects the debugger with [debuggerType], falling back to Auto and then to the first one.
  private fun selectAndroidDebugger(debuggerType: String) {
    // Three tries: the exact id, then the Auto debugger, then the first listed; with an empty
    // list, match is null.
    val match =
      config.androidDebuggerContext.androidDebuggers.firstOrNull { it.id == debuggerType }
        ?: config.androidDebuggerContext.androidDebuggers.firstOrNull { it.id == DapDebuggerKind.AUTO.id }
        ?: config.androidDebuggerContext.androidDebuggers.firstOrNull()
    // The selection is set only when it differs, so an unchanged choice does not trigger
    // onDebuggerTypeChanged through the combo box's action listener.
    if (debuggerTypeComboBox.selectedItem != match) {
      debuggerTypeComboBox.selectedItem = match
    }
  }

  /**
   * Ignored during a reset, where the reset's own steps refresh the link and visibility. Otherwise
   * the LLDB fragments may appear or vanish, since an Android kind shows them only with a DAP
   * debugger.
   */
  private fun onDebuggerTypeChanged() {
    if (resetting) return
    updateResetLink()
    updateFragmentVisibility()
    fireEditorStateChanged()
  }

  /**
   * Feeds the model's defaultTemplateSupplier; a native kind with no defaults yet for the current
   * machine gets an empty map.
   */
  private fun activeDefaultTemplate(): Map<String, Any> =
    if (isAndroidModule()) attachDefaults else defaults[currentMachine] ?: emptyMap()

  /**
   * The saved text of the active slot, which can lag behind the model until saveActiveTemplateText
   * runs.
   */
  internal fun activeTemplateText(): String =
    if (isAndroidModule()) attachTemplateText else templateTexts[currentMachine].orEmpty()

  /**
   * Writes the model's current text into the slot that activeTemplateText reads, which is chosen
   * by kind and machine.
   */
  internal fun saveActiveTemplateText() {
    if (isAndroidModule()) {
      attachTemplateText = currentTemplateText()
    } else {
      templateTexts[currentMachine] = currentTemplateText()
    }
  }

  // The selected debugger's attach template, else the first non-empty one of any debugger.
  private fun readAttachTemplateText(settings: SoongTestRunConfiguration): String {
    // The selected debugger's state is tried first, then each listed debugger in order; an empty
    // or null template is skipped.
    val selectedState =
      settings.androidDebuggerContext.getAndroidDebuggerState<AndroidDebuggerState>(settings.androidDebuggerContext.debuggerType)
    if (selectedState is DapNativeDebuggerState && !selectedState.launchTemplateJson.isNullOrEmpty()) {
      return selectedState.launchTemplateJson.orEmpty()
    }
    for (debugger in settings.androidDebuggerContext.androidDebuggers) {
      val state = settings.androidDebuggerContext.getAndroidDebuggerState<AndroidDebuggerState>(debugger.id)
      if (state is DapNativeDebuggerState && !state.launchTemplateJson.isNullOrEmpty()) {
        return state.launchTemplateJson.orEmpty()
      }
    }
    return ""
  }

  /**
   * Setting the text fires onModuleChanged only if the text actually changes, so the explicit call
   * makes sure module resolution runs even when the name is the same.
   */
  private fun resetModuleField(config: SoongTestRunConfiguration) {
    computedModules.clear()
    computedModules.putAll(computeAvailableModules(config))
    moduleCompletion.setItems(computedModules.keys.toList())
    testModuleTextField.text = config.moduleName.orEmpty()
    onModuleChanged()
  }

  // The test modules whose srcs include the configured class's file, mapped to whether they run
  // on a device rather than the host.
  private fun computeAvailableModules(config: SoongTestRunConfiguration): Map<String, Boolean> {
    // With no configured class there are no suggested modules.
    val className = config.className ?: return emptyMap()
    val project = config.project
    return runReadActionBlocking<Map<String, Boolean>> {
      // The class and Blueprint indexes cannot be queried while dumb, so no modules are suggested
      // then.
      if (DumbService.isDumb(project)) return@runReadActionBlocking emptyMap()
      val psiClass =
        JavaPsiFacade.getInstance(project).findClass(className, GlobalSearchScope.projectScope(project))
          ?: return@runReadActionBlocking emptyMap()
      val testFilePath = psiClass.containingFile?.virtualFile?.path ?: return@runReadActionBlocking emptyMap()
      // Each source-file reference is walked up to its enclosing module definition. Duplicates are
      // removed and only test modules are kept, each mapped to true unless it is a host test.
      // Definitions without a name are dropped.
      BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(project, testFilePath)
        .mapNotNull { it.findUp<BlueprintModuleDef>() }
        .distinct()
        .filter { AndroidBpContext.isTest(it) }
        .mapNotNull { def -> def.nameValue?.let { name -> name to !AndroidBpContext.isHostTest(def) } }
        .toMap()
    }
  }

  /**
   * Null for an empty or whitespace-only field.
   */
  internal fun moduleText(): String? = testModuleTextField.text.trim().ifEmpty { null }

  /**
   * For example, "  -v   --x " splits to "-v" and "--x", and an empty field yields no arguments
   * because the one blank piece is filtered out.
   */
  private fun atestArgs(): List<String> =
    WHITESPACE.split(commandArgsTextField.text.trim(), 0).filter { it.isNotBlank() }

  internal fun updateDeployTooltips() {
    beforeRunComponent.components.filterIsInstance<TagButton>().forEach { updateDeployTooltip(it) }
  }

  internal fun updateDeployTooltip(tag: TagButton) {
    // Only the atest deploy task's tag carries the command tooltip.
    if (tag.text != NativeTestAtestDeployBeforeRunProvider.TASK_NAME) return
    tag.setToolTip(deployTooltip())
  }

  /**
   * Missing parts of the command are filled with placeholders: the module placeholder when the
   * field is blank, and the preparer's serial and ABI placeholders always.
   */
  private fun deployTooltip(): String {
    val command =
      NativeTestPreparer.atestCommand(moduleText() ?: MODULE_PLACEHOLDER, NativeTestPreparer.SERIAL_PLACEHOLDER, NativeTestPreparer.ABI_PLACEHOLDER, atestArgs())
    return HtmlBuilder()
      .append("When debugging a native test on a device, prepares the device with atest as a Run would, without running the test:")
      .br()
      .append(HtmlChunk.text(command).code())
      .br()
      .append("Without this task, the debugger pushes the test binary itself and skips the test config's preparers and options.")
      .wrapWithHtmlBody()
      .toString()
  }

  /**
   * Builds a Test-group text fragment bound through read and write; it starts visible only when
   * the configured value is non-empty, and hiding it clears the field.
   */
  private fun textFragment(
    id: String,
    name: String,
    field: JBTextField,
    read: (SoongTestRunConfiguration) -> String?,
    write: (SoongTestRunConfiguration, String) -> Unit,
  ): SettingsEditorFragment<SoongTestRunConfiguration, *> {
    val label = LabeledComponent.create(field, "$name:", BorderLayout.WEST)
    return fragment(
      id,
      name,
      GROUP_TEST,
      label,
      reset = { c, _ -> field.text = read(c).orEmpty() },
      apply = { c, _ -> write(c, field.text) },
      initiallyVisible = { !read(it).isNullOrEmpty() },
      available = { kind.showsTestFilter },
      onUserHide = { field.text = "" },
    )
  }

  // A fragment over the launch template: it reads and writes through [model], not the config.
  private fun templateFragment(
    id: String,
    name: String,
    component: JComponent,
    initiallyVisible: () -> Boolean,
    onUserHide: () -> Unit,
  ): SettingsEditorFragment<SoongTestRunConfiguration, *> =
    fragment(
      id,
      name,
      GROUP_DEBUGGER,
      component,
      reset = { _, _ -> },
      apply = { _, _ -> },
      initiallyVisible = { initiallyVisible() },
      available = { hasLldbDebugger() },
      onUserHide = onUserHide,
    ).also { templateFragments.add(it) }

  /**
   * Wraps SettingsEditorFragment so availability is decided on each query by the given lambda, and
   * a manual hide first runs onUserHide; every fragment starts removable, and callers turn that
   * off where needed.
   */
  private fun <C : JComponent> fragment(
    id: String,
    name: String,
    group: String?,
    component: C,
    reset: (SoongTestRunConfiguration, C) -> Unit,
    apply: (SoongTestRunConfiguration, C) -> Unit,
    initiallyVisible: (SoongTestRunConfiguration) -> Boolean,
    available: () -> Boolean,
    onUserHide: (() -> Unit)?,
  ): SettingsEditorFragment<SoongTestRunConfiguration, C> {
    val fragment =
      object : SettingsEditorFragment<SoongTestRunConfiguration, C>(
        id,
        name,
        group,
        component,
        BiConsumer { c, comp -> reset(c, comp) },
        BiConsumer { c, comp -> apply(c, comp) },
        Predicate { c -> initiallyVisible(c) },
      ) {
        // Evaluated on each query, so availability follows the current kind and debugger without
        // rebuilding fragments.
        override fun isAvailable(): Boolean = available()

        // Hiding a fragment by hand clears its value.
        override fun toggle(selected: Boolean, e: AnActionEvent?) {
          // The value is cleared before the base toggle hides the fragment, so the next apply
          // stores the cleared value.
          if (!selected) onUserHide?.invoke()
          super.toggle(selected, e)
        }
      }
    fragment.isRemovable = true
    return fragment
  }

    /**
     * Group names shown in the fragment menus, plus constants used only inside this editor.
     */
    private companion object {
      // Fragment groups.
      const val GROUP_TEST = "Test"
      const val GROUP_OS = "Operating System"
      const val GROUP_DEBUGGER = "Debugger"

      // The id of the Android debugger fragment.
      const val ANDROID_DEBUGGER_FRAGMENT_ID = "soong.test.androidDebugger"

      // The adapter the LLDB cards target.
      const val LLDB_ADAPTER_ID = "lldb-builtin"

      // Stands in for the module name in the deploy tooltip when none is set.
      const val MODULE_PLACEHOLDER = "MODULE"

      /**
       * Matches runs of whitespace; atestArgs splits on it without a limit.
       */
      val WHITESPACE = Regex("\\s+")
    }

}
