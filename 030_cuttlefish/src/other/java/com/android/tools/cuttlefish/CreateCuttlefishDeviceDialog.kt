/*
 * Collects the settings for a new Cuttlefish device in a two-tab dialog and passes the result to
 * the onCreate callback when OK is pressed. createCenterPanel builds a local-build tab and a
 * canonical-config tab whose fields are bound to the dialog's properties. Editing the host path
 * refills the config combo box through initCuttlefishConfigDropdown. On OK, doOKAction applies
 * both panels so the bound properties hold the field values, then builds one config object from
 * the selected tab and the default-configuration checkbox.
 */
package com.android.tools.cuttlefish

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JTabbedPane

class CreateCuttlefishDeviceDialog(
  val project: Project,
  val onCreate: (CuttlefishDeviceConfig) -> Unit
) : DialogWrapper(project) {

  private val logger = Logger.getInstance(CreateCuttlefishDeviceDialog::class.java)

  /**
   * These properties are bound to the form fields and hold the entered values only after the
   * owning panel's apply() runs, which doOKAction does before reading them.
   */
  var selectedCuttlefishConfigName: String? = null
  var selectedCheckoutTargetPath = ""
  var selectedCheckoutHostPath = ""
  var selectedCuttlefishCanonicalConfigurationPath = ""
  private var selectedCuttlefishCanonicalConfigurationOverride: String? = null

  /**
   * Backs the config combo box; it starts empty and initCuttlefishConfigDropdown refills it with a
   * leading null entry that the renderer shows as None.
   */
  private val cuttlefishConfigModel = DefaultComboBoxModel<String>()
  private val tabbedPane = JTabbedPane()
  private lateinit var localBuildPanel: DialogPanel
  private lateinit var canonicalConfigPanel: DialogPanel
  private lateinit var cuttlefishConfigComboBox: ComboBox<String>
  /**
   * Stays null when no default config was found, so doOKAction then treats the checkbox as
   * unticked.
   */
  private var useDefaultConfigCheckbox: Cell<JBCheckBox>? = null
  private var defaultCvdConfig: CvdConfig? = null
  private var localBuildConfigGroup: Row? = null

  init {
    title = "Create New Cuttlefish Device"
    setSize(400, 400)
    init()
  }

  override fun createCenterPanel(): JComponent? {
    localBuildPanel = panel {
      // Only the first registered provider is consulted; if there is none, or it returns null, the
      // default-configuration group is not added at all.
      val cvdConfigProvider = CvdConfigProvider.EP_NAME.extensionList.firstOrNull()
      defaultCvdConfig = cvdConfigProvider?.getDefaultConfig(project)
      defaultCvdConfig?.let { config ->
        group(indent = false) {
          row {
            // Ticking the box disables the local build group. localBuildConfigGroup is assigned
            // further down in this builder, but the change callback runs only on user interaction,
            // after it is set.
            useDefaultConfigCheckbox = checkBox("Use project's default configuration")
              .comment("Create Cuttlefish device using project's defaults:<ul>" +
                         "<li> Repo Root: ${config.androidBuildTop} </li>" +
                         " <li> " +
                         "Lunch Target: ${config.lunchTarget}" +
                         " </li></ul>"
              )
              .onChanged { useDefaultProject ->
                localBuildConfigGroup?.enabled(!useDefaultProject.isSelected)
              }
          }
        }
      }

      localBuildConfigGroup = group(indent = false) {
        row("Select target path to Android build") {
          val fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
          textFieldWithBrowseButton(
            fileChooserDescriptor,
            project
          ).bindText(::selectedCheckoutTargetPath)
            .align(AlignX.FILL)
        }.rowComment("Example path: ANDROID_SOURCE_ROOT/out/target/product/YOUR_LUNCH_TARGET")
        // Every edit of the host path text re-runs the config lookup, so typing a path character
        // by character reloads the list for each intermediate value.
        row("Select host path to Android build") {
          val fileChooserDescriptor = FileChooserDescriptorFactory.singleDir()
          textFieldWithBrowseButton(
            fileChooserDescriptor,
            project
          ).bindText(::selectedCheckoutHostPath)
            .onChanged { field ->
              initCuttlefishConfigDropdown(field.text)
            }
            .align(AlignX.FILL)
        }.rowComment("Example path: ANDROID_SOURCE_ROOT/out/host/linux-x86")
        // The combo box is enabled only when the model holds more than the None placeholder; at
        // build time the model is empty, so it starts disabled.
        row("Select available Cuttlefish config:") {
          // Define the combo box
          cuttlefishConfigComboBox = comboBox(
            cuttlefishConfigModel,
            SimpleListCellRenderer.create { label, value, _ ->
              label.text = value ?: "None" // Display "None" or placeholder for null
            }
          ).bindItem(::selectedCuttlefishConfigName)
            .component

          // Initially disable the combo box (no target path selected yet)
          cuttlefishConfigComboBox.isEnabled = cuttlefishConfigModel.size > 1
        }
      }
    }
    canonicalConfigPanel = panel {
      row("Select canonical configuration .json file") {
        val fileChooserDescriptor =
          FileChooserDescriptorFactory.singleFile().withExtensionFilter("json")
        textFieldWithBrowseButton(
          fileChooserDescriptor,
          project
        ).bindText(::selectedCuttlefishCanonicalConfigurationPath)
          .align(AlignX.FILL)
      }
    }

    // Tab order matters: doOKAction maps index 0 to the local build and index 1 to the canonical
    // config.
    tabbedPane.addTab("Local build", localBuildPanel)
    tabbedPane.addTab("Canonical config", canonicalConfigPanel)
    return tabbedPane
  }

  private fun initCuttlefishConfigDropdown(sourceCheckoutHostPath: String) {
    val cuttlefishConfigs = try {
      // Call the method to load configs based on sourceCheckoutHostPath
      loadCuttlefishConfigs(sourceCheckoutHostPath)
    } catch (e: Exception) {
      // A loading failure is logged and treated as an empty result, which leaves only None to
      // choose.
      logger.error("Failed to load Cuttlefish configs", e)
      emptyList<String>() // Fallback to an empty list on error
    }
    logger.debug("Cuttlefish configs:$cuttlefishConfigs")

    // Clear existing items and populate combo box
    cuttlefishConfigModel.removeAllElements()
    // The null entry goes first so None stays selectable even when configs load; for example,
    // three config names give a model of size four, enabling the combo box.
    cuttlefishConfigModel.addElement(null) // Placeholder for "None"
    if (cuttlefishConfigs.isNotEmpty()) {
      cuttlefishConfigModel.addAll(cuttlefishConfigs)
    }

    // Reset the selected item to null (or "None")
    cuttlefishConfigModel.selectedItem = null

    // Enable the combo box if there are valid options
    cuttlefishConfigComboBox.isEnabled = cuttlefishConfigModel.size > 1
  }

  override fun doOKAction() {
    super.doOKAction()
    // apply copies the current UI values into the bound properties; without it the properties
    // would keep their earlier values.
    localBuildPanel.apply()
    canonicalConfigPanel.apply()

    logger.debug("Selected target path: $selectedCheckoutTargetPath")
    logger.debug("Selected host path: $selectedCheckoutHostPath")
    logger.debug("Selected config: $selectedCuttlefishConfigName")

    val selectedConfig = when (tabbedPane.selectedIndex) {
      0 -> {
        // The checkbox exists only when a default config was found, so a missing checkbox counts
        // as unticked.
        val useDefaultProject = useDefaultConfigCheckbox?.component?.isSelected ?: false
        // A ticked checkbox takes precedence: the path fields and the combo selection are then not
        // read.
        if (useDefaultProject && defaultCvdConfig != null) {
          CuttlefishDefaultLocalBuildDeviceConfig(
            defaultCvdConfig!!.androidBuildTop,
            defaultCvdConfig!!.lunchTarget
          )
        } else {
          // selectedCuttlefishConfigName is null when None is selected or no configs were loaded.
          CuttlefishLocalBuildDeviceConfig(
            selectedCheckoutTargetPath,
            selectedCheckoutHostPath,
            selectedCuttlefishConfigName
          )
        }
      }
      1 -> CuttlefishCanonicalDeviceConfig(
        selectedCuttlefishCanonicalConfigurationPath,
        selectedCuttlefishCanonicalConfigurationOverride
      )
      else -> throw IllegalStateException("Unknown tab index")
    }
    // Exactly one config reaches onCreate per OK press; an unexpected tab index throws before the
    // callback runs.
    onCreate(selectedConfig)
  }
}
