/*
 * Builds a two-tab dialog that collects the settings for a new Cuttlefish device and passes them
 * to a callback. The "Local build" tab binds its text fields to private properties. Editing the
 * host path rescans that folder's etc/cvd_config directory and refills the config dropdown. When a
 * CvdConfigProvider extension supplies a project default, a checkbox can disable the manual
 * fields. The second tab comes from CuttlefishCanonicalConfigPanel. On OK, the bound values are
 * applied, and the selected tab index decides which CuttlefishDeviceConfig subtype is built and
 * handed to onCreate.
 */
package com.android.tools.cuttlefish

import com.android.tools.cuttlefish.ui.CanonicalConfigProvider
import com.android.tools.cuttlefish.ui.CuttlefishCanonicalConfigPanel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import java.nio.file.Paths
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JTabbedPane
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/**
 * onCreate is called only from doOKAction, once per confirmed dialog.
 */
class CreateCuttlefishDeviceDialog(val project: Project, val onCreate: (CuttlefishDeviceConfig) -> Unit) :
  DialogWrapper(project) {
  private val logger = Logger.getInstance(CreateCuttlefishDeviceDialog::class.java)

  // Local Build properties
  private var selectedCuttlefishConfigName: String? = null
  /**
   * This and the host path stay empty until localBuildPanel.apply() copies the field text into
   * them.
   */
  private var selectedCheckoutTargetPath: String = ""
  private var selectedCheckoutHostPath: String = ""

  // Canonical Config properties
  private var selectedCuttlefishCanonicalConfigurationPath: String = ""
  private var selectedCuttlefishCanonicalConfigurationOverride: String? = null

  /**
   * Element null is the "None" choice, which the renderer draws as "None"; the remaining entries
   * are config names without prefix or ".json".
   */
  private val cuttlefishConfigModel = DefaultComboBoxModel<String>()
  private val tabbedPane = JTabbedPane()
  private val configProvider = CanonicalConfigProvider()

  private lateinit var localBuildPanel: DialogPanel
  private lateinit var cuttlefishConfigComboBox: ComboBox<String>
  /**
   * Stays null when no default CvdConfig exists; the checkbox row is then never built, and
   * doOKAction treats it as unchecked.
   */
  private var useDefaultConfigCheckbox: Cell<JBCheckBox>? = null
  private var defaultCvdConfig: CvdConfig? = null
  private var localBuildConfigGroup: Row? = null

  /**
   * init() calls createCenterPanel, so it must run after the field initializers above, such as
   * tabbedPane and configProvider.
   */
  init {
    title = "Create New Cuttlefish Device"
    setSize(400, 400)
    init()
  }

  /**
   * The reload callback rebuilds this tab and puts it back at index 1, which holds only while the
   * canonical tab is added second.
   */
  private fun createCanonicalConfigTab(): DialogPanel {
    val configs = configProvider.loadConfigs()
    return CuttlefishCanonicalConfigPanel.create(project, configs) {
      tabbedPane.setComponentAt(1, createCanonicalConfigTab())
    }
  }

  override fun createCenterPanel(): JComponent? {
    localBuildPanel =
      panel {
        // Only the first registered extension is consulted; with none, no default group is shown.
        val provider = CvdConfigProvider.EP_NAME.extensionList.firstOrNull()
        defaultCvdConfig = provider?.getDefaultConfig(project)
        defaultCvdConfig?.let {
          group(indent = false) {
            row {
              // Checking the box disables the manual group below; the safe call covers a change
              // firing before localBuildConfigGroup is assigned.
              useDefaultConfigCheckbox =
                checkBox("Use project's default configuration")
                  .comment(
                    "Create Cuttlefish device using project's defaults:<ul><li> Repo Root: ${it.androidBuildTop}" +
                      " </li> <li> Lunch Target: ${it.lunchTarget} </li></ul>",
                  )
                  .onChanged { component -> localBuildConfigGroup?.enabled(!component.isSelected) }
            }
          }
        }
        localBuildConfigGroup =
          group(indent = false) {
            row("Select target path to Android build") {
                textFieldWithBrowseButton(
                    FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                    project,
                  )
                  .bindText(::selectedCheckoutTargetPath)
                  .align(AlignX.FILL)
              }
              .rowComment("Example path: ANDROID_SOURCE_ROOT/out/target/product/YOUR_LUNCH_TARGET")

            row("Select host path to Android build") {
                // Every edit triggers a rescan, so a partly typed path just yields no configs.
                textFieldWithBrowseButton(FileChooserDescriptorFactory.singleDir(), project)
                  .bindText(::selectedCheckoutHostPath)
                  .onChanged { initCuttlefishConfigDropdown(it.text) }
                  .align(AlignX.FILL)
              }
              .rowComment("Example path: ANDROID_SOURCE_ROOT/out/host/linux-x86")

            row("Select available Cuttlefish config:") {
              cuttlefishConfigComboBox =
                comboBox(cuttlefishConfigModel, textListCellRenderer("None") { it })
                  .bindItem(::selectedCuttlefishConfigName)
                  .component
              // Size 1 means only the null "None" entry exists; at creation the model is empty, so
              // the box starts disabled.
              cuttlefishConfigComboBox.isEnabled = cuttlefishConfigModel.size > 1
            }
          }
      }
    tabbedPane.addTab("Local build", localBuildPanel)
    tabbedPane.addTab("Canonical config", createCanonicalConfigTab())
    return tabbedPane
  }

  /**
   * Rebuilds the dropdown from the given host path: first a null entry, then any found names, with
   * the selection cleared.
   */
  private fun initCuttlefishConfigDropdown(sourceCheckoutHostPath: String) {
    val configs =
      try {
        loadCuttlefishConfigs(sourceCheckoutHostPath)
      } catch (e: Exception) {
        logger.error("Failed to load Cuttlefish configs")
        emptyList()
      }
    logger.debug("Cuttlefish configs:$configs")
    cuttlefishConfigModel.removeAllElements()
    cuttlefishConfigModel.addElement(null)
    if (configs.isNotEmpty()) {
      cuttlefishConfigModel.addAll(configs)
    }
    // Clearing the selection keeps a name from an earlier path from surviving a rescan.
    cuttlefishConfigModel.selectedItem = null
    cuttlefishConfigComboBox.isEnabled = cuttlefishConfigModel.size > 1
  }

  override fun doOKAction() {
    // The bound properties are read only after apply(), so it must come before the config is
    // built.
    super.doOKAction()
    localBuildPanel.apply()
    logger.debug("Selected target path: $selectedCheckoutTargetPath")
    logger.debug("Selected host path: $selectedCheckoutHostPath")
    logger.debug("Selected config: $selectedCuttlefishConfigName")
    val selectedConfig: CuttlefishDeviceConfig =
      when (tabbedPane.selectedIndex) {
        0 -> {
          // A missing checkbox counts as unchecked, which falls through to the manual local-build
          // config.
          val useDefaultProject = useDefaultConfigCheckbox?.component?.isSelected ?: false
          val defaultConfig = defaultCvdConfig
          if (useDefaultProject && defaultConfig != null) {
            CuttlefishDefaultLocalBuildDeviceConfig(
              defaultConfig.androidBuildTop,
              defaultConfig.lunchTarget,
            )
          } else {
            CuttlefishLocalBuildDeviceConfig(
              selectedCheckoutTargetPath,
              selectedCheckoutHostPath,
              selectedCuttlefishConfigName,
            )
          }
        }
        1 -> {
          // A missing selection becomes an empty path, not null.
          val configPath = CuttlefishCanonicalConfigPanel.selectedConfigPath ?: ""
          CuttlefishCanonicalDeviceConfig(
            configPath,
            selectedCuttlefishCanonicalConfigurationOverride,
          )
        }
        else -> throw IllegalStateException("Unknown tab index")
      }
    onCreate(selectedConfig)
  }

  override fun getDimensionServiceKey(): String = "Cuttlefish.CreateDeviceDialog"
}


private const val CONFIG_PREFIX = "cvd_config_"

/**
 * Scans "<root>/etc/cvd_config" for regular files named cvd_config_*; e.g. "cvd_config_phone.json"
 * gives "phone", "cvd_config_tv.txt" gives "tv.txt", and subdirectories or other names are
 * skipped.
 */
fun loadCuttlefishConfigs(sourceCheckoutRootPath: String): List<String> {
  val configsDirPath = Paths.get(sourceCheckoutRootPath, "/etc/cvd_config")
  return try {
    // A missing path, or one that is not a directory, gives an empty list rather than an error.
    if (!configsDirPath.isDirectory()) {
      return emptyList()
    }

    configsDirPath
      .listDirectoryEntries()
      .filter { it.isRegularFile() }
      .mapNotNull {
        val fileName = it.fileName.toString()
        if (fileName.startsWith(CONFIG_PREFIX)) {
            fileName.removePrefix(CONFIG_PREFIX).removeSuffix(".json")
        } else {
            null
        }
      }
  } catch (e: Exception) {
    // Listing errors are logged as warnings with their cause, and the caller gets an empty list.
    Logger.getInstance(CreateCuttlefishDeviceDialog::class.java)
      .warn("Failed to list Cuttlefish configs in $configsDirPath", e)
    emptyList()
  }
}
