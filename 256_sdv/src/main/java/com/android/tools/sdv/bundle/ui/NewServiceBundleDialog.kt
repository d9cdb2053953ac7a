/*
 * Shows a two-step wizard that collects the settings for a new SDV service bundle and returns them
 * as a NewServiceBundleConfig. A CardLayout switches between a template-selection card and a
 * parameter card, and the parameter card is rebuilt from a template-specific DSL panel on every
 * Next. The OK button means Next on step 1 and Create on step 2, and Previous returns to step 1.
 * While building, each step 2 panel stores its text fields in the active* references. doValidate
 * and buildConfig read the live text from those components, so buildConfig is meaningful only
 * after step 2 has been shown.
 */
package com.android.tools.sdv.bundle.ui

import com.android.tools.asfp.project.getAndroidBuildTop
import com.android.tools.sdv.bundle.NewServiceBundleConfig
import com.android.tools.sdv.bundle.ServiceBundleTemplate
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.toNullableProperty

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.event.ActionEvent
import java.nio.file.Files
import java.nio.file.Path

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Two-step dialog for creating a new SDV service bundle.
 *
 * @param project The current project, used to locate the default output directory.
 */
class NewServiceBundleDialog(
  private val project: Project,
  initialDirectory: VirtualFile? = null,
  initialTemplate: ServiceBundleTemplate = ServiceBundleTemplate.PUB_SUB,
  initialVsidlcPath: Path? = null,
) : DialogWrapper(project, true) {

  /**
   * The validators need no dialog state, so they can be called without creating a dialog. Each one
   * checks its rules in order and returns the message of the first rule that fails.
   */
  companion object {
    /**
     * The first entry is the default for targetApi, and both step 2 combo boxes offer exactly
     * these values.
     */
    val SUPPORTED_TARGET_APIS = listOf("latest", "26q2")

    /**
     * Validates a service bundle name.
     *
     * Rules:
     * - Must not be empty.
     * - Must not exceed 47 characters in length.
     * - Must start with an uppercase letter [A-Z].
     * - Must end with an alphanumeric character (no trailing underscores).
     * - May only contain alphanumeric characters and underscores [A-Za-z0-9_].
     *
     * @param name The name string to be validated.
     * @return A descriptive error message string if validation fails, or null if valid.
     */
    fun validateServiceBundleName(name: String, label: String = "Service bundle name"): String? {
      // The label argument only changes the wording of the message, so one validator can report
      // the publisher, subscriber, server or client field by its own name.
      if (name.isEmpty()) return "$label must not be empty."
      if (name.length > 47) {
        return "$label must not exceed 47 characters (currently ${name.length})."
      }
      // Together the two tests reject anything that is not an uppercase letter. "tire" and "_Tire"
      // both fail here. A non-ASCII uppercase letter passes this test but is rejected later by the
      // regex.
      if (name[0].isLowerCase() || !name[0].isUpperCase()) {
        return "$label must start with a capital letter [A-Z]."
      }
      // This is checked before the regex, which would accept "Tire_", so a trailing underscore
      // gets its own message.
      if (name.endsWith('_')) {
        return "$label must not end with an underscore (_)."
      }
      // The earlier checks have already fixed the first and last characters, so this only screens
      // the characters in between. "Tire-Pub" fails here because of the hyphen.
      if (!Regex("^[A-Za-z0-9_]+$").matches(name)) {
        return "$label may only contain alphanumeric characters and underscores [A-Za-z0-9_]."
      }
      return null
    }

    /**
     * Validates an SDV topic name.
     *
     * Rules:
     * - Must not be empty.
     * - Must not exceed 127 characters in length.
     * - Must start with a lowercase letter [a-z].
     * - May only contain lowercase alphanumeric characters and single hyphens [a-z0-9-].
     * - Must not end with a hyphen.
     *
     * @param name The topic name string to be validated.
     * @return A descriptive error message string if validation fails, or null if valid.
     */
    fun validateTopicName(name: String): String? {
      if (name.isEmpty()) return "Topic name must not be empty."
      if (name.length > 127) {
        return "Topic name must not exceed 127 characters (currently ${name.length})."
      }
      // Any first character that is not a lowercase letter fails here, for example "1tire" or
      // "Tire".
      if (name[0].isUpperCase() || !name[0].isLowerCase()) {
        return "Topic name must start with a lowercase letter."
      }
      // Each hyphen must be followed by at least one letter or digit. "tire-2" passes, while
      // "tire--pressure", "tire-" and "tire_pressure" fail. The 127-character cap is checked
      // before this.
      if (!Regex("^[a-z][a-z0-9]*(-[a-z0-9]+)*$").matches(name)) {
        return "Topic name may only contain lowercase alphanumeric characters and single hyphens [a-z0-9-]."
      }
      return null
    }

    /**
     * Validates an SDV RPC service interface name.
     *
     * Rules:
     * - Must not be empty.
     * - Must start with an uppercase letter [A-Z].
     * - May only contain alphanumeric characters [A-Za-z0-9] in PascalCase (no underscores).
     *
     * @param name The interface name string to be validated.
     * @return A descriptive error message string if validation fails, or null if valid.
     */
    fun validateRpcServiceName(name: String): String? {
      if (name.isEmpty()) return "RPC service interface name must not be empty."
      // This regex is the only check beyond emptiness, and it has no length limit. "TireService"
      // passes, while "Tire_Service" and "tireService" fail.
      if (!Regex("^[A-Z][a-zA-Z0-9]*$").matches(name)) {
        return "RPC service interface name must start with a capital letter and contain only alphanumeric characters in PascalCase (no underscores)."
      }
      return null
    }

    /**
     * Validates a package name.
     *
     * Rules:
     * - Must not be empty.
     * - Must be a valid lowercase dot-separated identifier (e.g. com.example.pkg).
     *
     * @param name The package name string to be validated.
     * @return A descriptive error message string if validation fails, or null if valid.
     */
    fun validatePackageName(name: String): String? {
      if (name.isEmpty()) return "Package name must not be empty."
      // The trailing + requires at least one dot. "sample" fails and "com.example" passes. Every
      // segment must start with a lowercase letter, so "com.1x" fails, and underscores are allowed
      // after the first character.
      if (!Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$").matches(name)) {
        return "Package name must be a valid dot-separated lowercase identifier (e.g. com.example.service)."
      }
      return null
    }
  }

  /**
   * currentStep takes these values. The card names passed to cardLayout are separate string
   * literals with the same text, not derived from this enum.
   */
  enum class Step {
    SELECT_TEMPLATE,
    CONFIGURE_PARAMETERS
  }

  /**
   * Only goToNextStep and goToPreviousStep change this value. doOKAction, doValidate and
   * updateStepUI all branch on it.
   */
  var currentStep = Step.SELECT_TEMPLATE
    private set
  /**
   * The step 1 radio group binds to this value, and an item listener also updates it as soon as a
   * button is selected.
   */
  var selectedTemplate = initialTemplate
  var targetApi = SUPPORTED_TARGET_APIS[0]
  /**
   * An empty value means no compiler path is known yet. In that case each step 2 panel opens with
   * Advanced Settings expanded.
   */
  var vsidlcPathText = ""
  /**
   * Both templates' Location fields share this value. goToNextStep overwrites it with a default
   * whenever the selected template differs from the one last configured.
   */
  var locationPath = ""

  // Form input values
  var publisherBundleName = "TirePublisher"
  /**
   * Each template has its own set of field values, so switching templates and back restores what
   * was typed for each one.
   */
  var subscriberBundleName = "TireSubscriber"
  var topicMessageName = "pressure"
  var pubSubPackageName = "com.android.sdv.sample.quickstart_pubsub"

  var serverBundleName = "TireServer"
  var clientBundleName = "TireClient"
  var rpcServiceName = "TireService"
  var rpcPackageName = "com.android.sdv.sample.quickstart_rpc"

  /**
   * cardsPanel holds two cards: the step 1 panel and step2Container, whose contents are replaced
   * on every Next.
   */
  private val cardLayout = CardLayout()
  private val cardsPanel = JPanel(cardLayout)
  private val step2Container = JPanel(BorderLayout())

  /**
   * This panel is kept so goToNextStep can call apply() and copy the radio selection into
   * selectedTemplate.
   */
  private var step1DialogPanel: DialogPanel? = null
  private var activeStep2DialogPanel: DialogPanel? = null

  /**
   * This starts as null, so the first Next always assigns a template-specific default location.
   */
  private var lastConfiguredTemplate: ServiceBundleTemplate? = null

  // Default base directory for the output location
  private val defaultBaseDir: String =
    runCatching { getAndroidBuildTop(project) }.getOrNull()?.let { buildTop ->
      if (
        initialDirectory != null &&
        initialDirectory.isDirectory &&
        Path.of(initialDirectory.path).startsWith(Path.of(buildTop))
      ) {
        // The caller's directory is used only when it is a directory lying inside the build top.
        // Path.startsWith compares whole name elements, so "/src/aosp2" does not count as inside
        // "/src/aosp". If the build top cannot be found, the project base path is used, and after
        // that the user home.
        initialDirectory.path
      } else {
        Path.of(buildTop, "system", "software_defined_vehicle", "samples").toString()
      }
    } ?: project.basePath ?: System.getProperty("user.home")

  // UI Components representing active Step 2 fields
  private var activeBundleNameField: JBTextField? = null
  /**
   * The step 2 panel builders assign these references through applyToComponent. They always point
   * at the components of the most recently built panel.
   */
  private var activeSecondBundleField: JBTextField? = null
  private var activeTopicOrInterfaceField: JBTextField? = null
  private var activePackageNameField: JBTextField? = null
  private var activeLocationField: JBTextField? = null
  private var activeVsidlcField: JBTextField? = null
  private var activeAdvancedSettingsGroup: CollapsibleRow? = null

  /**
   * This action is placed between Cancel and OK. updateStepUI enables it only on step 2.
   */
  private val previousAction: Action =
    object : DialogWrapperAction("Previous") {
      override fun doAction(e: ActionEvent) {
        goToPreviousStep()
      }
    }

  init {
    title = "New SDV Service Bundle"
    // This runs before init() so that the Advanced Settings decision in the step 2 builders sees
    // the caller's path.
    vsidlcPathText = initialVsidlcPath?.toAbsolutePath()?.toString() ?: ""
    // This is only a placeholder. Because lastConfiguredTemplate is still null, the first Next
    // replaces it with the default for whichever template is selected.
    locationPath = Path.of(defaultBaseDir, "quickstart_pubsub").toString()
    // DialogWrapper.init() builds the content through createCenterPanel. updateStepUI then sets
    // the step 1 title and button state.
    init()
    updateStepUI()
  }

  override fun createActions(): Array<Action> {
    // The order of this array gives the button order: Cancel, Previous, then OK.
    return arrayOf(cancelAction, previousAction, okAction)
  }

  override fun createCenterPanel(): JComponent {
    // Step 1 Panel using Kotlin DSL
    val step1Panel = createTemplateSelectionPanel()
    step1DialogPanel = step1Panel

    // These card names must match the strings passed to cardLayout.show in goToNextStep and
    // goToPreviousStep.
    cardsPanel.add(step1Panel, "SELECT_TEMPLATE")
    cardsPanel.add(step2Container, "CONFIGURE_PARAMETERS")

    return cardsPanel
  }

  private fun createTemplateSelectionPanel(): DialogPanel {
    return panel {
      row { label("Select a template to generate a new SDV service bundle:") }

      group("Templates") {
        buttonsGroup {
          // One radio button is created per template entry. The group binding preselects
          // initialTemplate and writes the choice back on apply().
          for (template in ServiceBundleTemplate.entries) {
            row {
              val rb = radioButton(template.displayName, template)
              comment(template.description)
              // The listener updates selectedTemplate immediately, without waiting for apply().
              rb.component.addItemListener {
                if (rb.component.isSelected) {
                  selectedTemplate = template
                }
              }
            }
          }
        }.bind(::selectedTemplate)
      }
    }
  }

  /**
   * Each call creates fresh components and points the active* references at them. It binds the
   * pub/sub properties plus the shared location, target API and compiler path.
   */
  private fun createPubSubConfigPanel(): DialogPanel {
    return panel {
      group("Service Bundles") {
        row("Publisher Bundle:") {
          textField()
            .align(AlignX.FILL)
            .bindText(::publisherBundleName)
            .applyToComponent { activeBundleNameField = this }
        }

        row("Subscriber Bundle:") {
          textField()
            .align(AlignX.FILL)
            .bindText(::subscriberBundleName)
            .applyToComponent { activeSecondBundleField = this }
        }

        row("Topic:") {
          textField()
            .align(AlignX.FILL)
            .bindText(::topicMessageName)
            .applyToComponent { activeTopicOrInterfaceField = this }
        }
      }

      group("Package Settings") {
        row("Package Name:") {
          textField()
            .align(AlignX.FILL)
            .bindText(::pubSubPackageName)
            .applyToComponent { activePackageNameField = this }
        }

        row("Location:") {
          textFieldWithBrowseButton(
              FileChooserDescriptorFactory.createSingleFolderDescriptor()
                .withTitle("Select Service Bundle Destination")
            )
            .align(AlignX.FILL)
            .bindText(::locationPath)
            .applyToComponent { activeLocationField = textField as JBTextField }
        }
      }

      // packWindowHeight resizes the dialog height when the group is expanded or collapsed.
      val advancedGroup =
        collapsibleGroup("Advanced Settings") {
          row("Target API:") { comboBox(SUPPORTED_TARGET_APIS).bindItem(::targetApi.toNullableProperty()) }
          row("VSIDLC Executable:") {
            textFieldWithBrowseButton(
                FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                  .withTitle("Select VSIDLC Executable")
              )
              .align(AlignX.FILL)
              .bindText(::vsidlcPathText)
              .applyToComponent { activeVsidlcField = textField as JBTextField }
          }
        }
      advancedGroup.packWindowHeight = true
      // Show the advanced settings right away when no compiler path is known yet
      if (vsidlcPathText.isBlank()) {
        advancedGroup.expanded = true
      }
      // The group is stored so doValidate can expand it when it reports a compiler-path error.
      activeAdvancedSettingsGroup = advancedGroup
    }
  }

  /**
   * This panel has the same layout as the pub/sub panel but binds the server, client, interface
   * and RPC package properties. It shares locationPath, targetApi and vsidlcPathText with the
   * pub/sub panel.
   */
  private fun createRpcConfigPanel(): DialogPanel {
    return panel {
      group("Service Bundles") {
        row("Server Bundle:") {
          textField()
            .align(AlignX.FILL)
            .bindText(::serverBundleName)
            .applyToComponent { activeBundleNameField = this }
        }

        row("Client Bundle:") {
          textField()
            .align(AlignX.FILL)
            .bindText(::clientBundleName)
            .applyToComponent { activeSecondBundleField = this }
        }

        row("RPC Service Interface:") {
          textField()
            .align(AlignX.FILL)
            .bindText(::rpcServiceName)
            .applyToComponent { activeTopicOrInterfaceField = this }
        }
      }

      group("Package Settings") {
        row("Package Name:") {
          textField()
            .align(AlignX.FILL)
            .bindText(::rpcPackageName)
            .applyToComponent { activePackageNameField = this }
        }

        row("Location:") {
          textFieldWithBrowseButton(
              FileChooserDescriptorFactory.createSingleFolderDescriptor()
                .withTitle("Select Service Bundle Destination")
            )
            .align(AlignX.FILL)
            .bindText(::locationPath)
            .applyToComponent { activeLocationField = textField as JBTextField }
        }
      }

      val advancedGroup =
        collapsibleGroup("Advanced Settings") {
          row("Target API:") { comboBox(SUPPORTED_TARGET_APIS).bindItem(::targetApi.toNullableProperty()) }
          row("VSIDLC Executable:") {
            textFieldWithBrowseButton(
                FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                  .withTitle("Select VSIDLC Executable")
              )
              .align(AlignX.FILL)
              .bindText(::vsidlcPathText)
              .applyToComponent { activeVsidlcField = textField as JBTextField }
          }
        }
      advancedGroup.packWindowHeight = true
      // Show the advanced settings right away when no compiler path is known yet
      if (vsidlcPathText.isBlank()) {
        advancedGroup.expanded = true
      }
      activeAdvancedSettingsGroup = advancedGroup
    }
  }

  private fun goToNextStep() {
    // Commit Step 1 bindings
    step1DialogPanel?.apply()

    // Update default location when template selection changes
    if (lastConfiguredTemplate != selectedTemplate) {
      // For example, going back and switching from PUB_SUB to RPC replaces the location with the
      // default base directory plus "quickstart_rpc". Any location edited by hand is discarded in
      // that case.
      val subDirName =
        if (selectedTemplate == ServiceBundleTemplate.PUB_SUB) "quickstart_pubsub"
        else "quickstart_rpc"
      locationPath = Path.of(defaultBaseDir, subDirName).toString()
      lastConfiguredTemplate = selectedTemplate
    }

    // Step 2: Show corresponding dynamic DSL parameters panel
    currentStep = Step.CONFIGURE_PARAMETERS
    // This discards the previous step 2 panel. Its edits were already committed to the properties
    // by goToPreviousStep, so the rebuilt panel shows them again.
    step2Container.removeAll()

    // Reset references before generating new panel
    activeSecondBundleField = null
    activeTopicOrInterfaceField = null

    // This when has no else branch, so a new template needs its own branch and its own panel
    // builder here.
    val configPanel =
      when (selectedTemplate) {
        ServiceBundleTemplate.PUB_SUB -> createPubSubConfigPanel()
        ServiceBundleTemplate.RPC -> createRpcConfigPanel()
      }

    activeStep2DialogPanel = configPanel
    step2Container.add(configPanel, BorderLayout.CENTER)

    // revalidate and repaint are needed because components were swapped in a panel that is already
    // displayed.
    step2Container.revalidate()
    step2Container.repaint()

    cardLayout.show(cardsPanel, "CONFIGURE_PARAMETERS")
    updateStepUI()
    // pack() sizes the dialog to fit the newly shown card.
    pack()
  }

  /**
   * Applying step 2 first stores the current text in the properties, so the next rebuild of the
   * panel starts from what the user typed.
   */
  private fun goToPreviousStep() {
    // Commit Step 2 bindings
    activeStep2DialogPanel?.apply()

    currentStep = Step.SELECT_TEMPLATE
    cardLayout.show(cardsPanel, "SELECT_TEMPLATE")
    updateStepUI()
    pack()
  }

  /**
   * The same OK button serves as Next on step 1 and as Create on step 2. Only its text changes.
   */
  private fun updateStepUI() {
    when (currentStep) {
      Step.SELECT_TEMPLATE -> {
        title = "New SDV Service Bundle"
        previousAction.isEnabled = false
        setOKButtonText("Next")
        isOKActionEnabled = true
      }
      Step.CONFIGURE_PARAMETERS -> {
        title = "New SDV Service Bundle - ${selectedTemplate.displayName}"
        previousAction.isEnabled = true
        setOKButtonText("Create")
        isOKActionEnabled = true
      }
    }
  }

  /**
   * On step 1 the dialog stays open and moves to step 2. Only step 2 closes the dialog.
   */
  override fun doOKAction() {
    if (currentStep == Step.SELECT_TEMPLATE) {
      goToNextStep()
      return
    }

    // Commit final values
    activeStep2DialogPanel?.apply()
    // The super call closes the dialog with the OK exit code after the bound properties have been
    // updated.
    super.doOKAction()
  }

  /**
   * Step 1 always passes. On step 2 the checks run in a fixed order: bundle name, second bundle,
   * topic or interface, package, location, then compiler. The first error is returned and attached
   * to its field. Values come from the live field text, trimmed, not from the bound properties.
   */
  override fun doValidate(): ValidationInfo? {
    if (currentStep == Step.SELECT_TEMPLATE) {
      return null
    }

    // 1. Validate bundle names
    val bName = activeBundleNameField?.text?.trim() ?: ""
    // A null field becomes an empty string, which fails the emptiness rule.
    val bNameError =
      validateServiceBundleName(
        bName,
        if (selectedTemplate == ServiceBundleTemplate.PUB_SUB) "Publisher bundle name"
        else "Server bundle name",
      )
    if (bNameError != null) {
      return ValidationInfo(bNameError, activeBundleNameField)
    }

    // goToNextStep clears this reference and the panel builder assigns it again, so the check runs
    // whenever a step 2 panel exists.
    if (activeSecondBundleField != null) {
      val secondName = activeSecondBundleField?.text?.trim() ?: ""
      val secondNameError =
        validateServiceBundleName(
          secondName,
          if (selectedTemplate == ServiceBundleTemplate.PUB_SUB) "Subscriber bundle name"
          else "Client bundle name",
        )
      if (secondNameError != null) {
        return ValidationInfo(secondNameError, activeSecondBundleField)
      }
      // The comparison ignores case, so "TirePub" and "TIREPUB" are reported as the same name.
      if (bName.equals(secondName, ignoreCase = true)) {
        return ValidationInfo(
          "Service bundle names must be distinct.",
          activeSecondBundleField,
        )
      }
    }

    // 2. Validate topic or RPC interface name
    if (activeTopicOrInterfaceField != null) {
      val value = activeTopicOrInterfaceField?.text?.trim() ?: ""
      if (selectedTemplate == ServiceBundleTemplate.PUB_SUB) {
        val topicError = validateTopicName(value)
        if (topicError != null) {
          return ValidationInfo(topicError, activeTopicOrInterfaceField)
        }
      } else {
        val rpcError = validateRpcServiceName(value)
        if (rpcError != null) {
          return ValidationInfo(rpcError, activeTopicOrInterfaceField)
        }
      }
    }

    // 3. Validate package name
    val pName = activePackageNameField?.text?.trim() ?: ""
    val packageError = validatePackageName(pName)
    if (packageError != null) {
      return ValidationInfo(packageError, activePackageNameField)
    }

    // 4. Validate Location
    val loc = activeLocationField?.text?.trim() ?: ""
    if (loc.isEmpty()) {
      return ValidationInfo("Location must not be empty.", activeLocationField)
    }
    // Path.of can throw on malformed text. runCatching turns that into null so a message is shown
    // instead.
    val locPath = runCatching { Path.of(loc) }.getOrNull()
    if (locPath == null) {
      return ValidationInfo("Invalid location path.", activeLocationField)
    }
    // A location that does not exist yet is accepted. An existing one must be a directory with no
    // entries.
    if (Files.exists(locPath)) {
      if (!Files.isDirectory(locPath)) {
        return ValidationInfo("Location must be a directory.", activeLocationField)
      }
      // If listing the directory fails, it is treated as empty and does not block creation.
      val isNotEmpty =
        runCatching {
            Files.newDirectoryStream(locPath).use { it.iterator().hasNext() }
          }
          .getOrDefault(false)
      if (isNotEmpty) {
        return ValidationInfo(
          "Location directory already exists and is not empty.",
          activeLocationField,
        )
      }
    }

    // 5. Validate VSIDLC Compiler Path
    val vsidlcPath = activeVsidlcField?.text?.trim() ?: ""
    if (vsidlcPath.isEmpty()) {
      // The group is expanded so the compiler field that carries the error message is visible.
      activeAdvancedSettingsGroup?.expanded = true
      return ValidationInfo("VSIDLC compiler path is required.", activeVsidlcField)
    }
    val vsidlcFile = runCatching { Path.of(vsidlcPath) }.getOrNull()
    if (vsidlcFile == null) {
      activeAdvancedSettingsGroup?.expanded = true
      return ValidationInfo("Invalid VSIDLC compiler path: $vsidlcPath", activeVsidlcField)
    }
    // The path must be a regular file and also executable. A directory or a non-executable file is
    // rejected.
    if (!Files.isRegularFile(vsidlcFile) || !Files.isExecutable(vsidlcFile)) {
      activeAdvancedSettingsGroup?.expanded = true
      return ValidationInfo(
        "Specified VSIDLC path is not an executable file: $vsidlcPath",
        activeVsidlcField,
      )
    }

    return null
  }

  /**
   * Gather parameters from UI fields into a [NewServiceBundleConfig] instance.
   */
  fun buildConfig(): NewServiceBundleConfig {
    // This reads the same live, trimmed field text that doValidate checked. Location and compiler
    // path fall back to their bound properties only when no step 2 panel has been built.
    val bName = activeBundleNameField?.text?.trim() ?: ""
    val secondBName = activeSecondBundleField?.text?.trim() ?: ""
    val topicOrService = activeTopicOrInterfaceField?.text?.trim() ?: ""
    val pName = activePackageNameField?.text?.trim() ?: ""
    val loc = activeLocationField?.text?.trim() ?: locationPath
    val vPath = activeVsidlcField?.text?.trim() ?: vsidlcPathText

    // secondBundleName holds the subscriber or client name, and topicOrInterfaceName holds the
    // topic or the RPC interface name, depending on the template.
    return NewServiceBundleConfig(
      template = selectedTemplate,
      bundleName = bName,
      packageName = pName,
      location = Path.of(loc),
      targetApi = targetApi,
      vsidlcPath = Path.of(vPath),
      secondBundleName = secondBName,
      topicOrInterfaceName = topicOrService,
    )
  }
}
