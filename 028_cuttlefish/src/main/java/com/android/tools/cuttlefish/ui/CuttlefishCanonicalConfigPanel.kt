/*
 * Builds the Canonical Config tab: a scrollable radio list of configs, each row with edit and
 * delete icon buttons, and Create and Import buttons below it. Each action opens
 * CuttlefishCanonicalConfigDialog or a confirmation prompt, and calls onUpdate only after the
 * dialog is confirmed or the deletion succeeds. Picking a radio button writes that config's
 * absolute path into the shared selectedConfigPath. Editing reads a config file as binary
 * protobuf, while importing parses JSON into the same EnvironmentSpecification message. Existing
 * names are reloaded from CanonicalConfigProvider on every action before being passed to the
 * dialog.
 */
package com.android.tools.cuttlefish.ui

import com.android.tools.idea.protobuf.util.JsonFormat
import com.android.tools.idea.util.toIoFile
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import java.awt.BorderLayout
import java.awt.Dimension
import java.io.File
import java.io.IOException
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants

private val logger = Logger.getInstance(CuttlefishCanonicalConfigPanel::class.java)

/**
 * Component responsible for building and managing the Canonical Config tab.
 * Handles creation, editing, deletion, and importing of configurations.
 */
object CuttlefishCanonicalConfigPanel {
  // Only the radio button listener writes this. Because the object is a singleton, the value
  // outlives each panel built by create, and an empty list does not clear it.
  var selectedConfigPath: String? = null
    private set

  /**
   * Creates the Canonical Config tab's UI.
   *
   * @param project The current IntelliJ project.
   * @param configs List of [CanonicalConfigInfo] objects to display.
   * @param onUpdate Callback triggered when a config is modified (created, edited, deleted or imported).
   */
  fun create(project: Project, configs: List<CanonicalConfigInfo>, onUpdate: () -> Unit): DialogPanel {
    val mainPanel = JPanel(BorderLayout())
    val configsPanel = panel {
      if (configs.isEmpty()) {
        row {
          label("No created/imported configs")
            .applyToComponent { horizontalAlignment = SwingConstants.CENTER }
            .align(Align.FILL)
        }
        // Leaves the builder lambda early, so no buttons group or radio rows are added for an
        // empty list.
        return@panel
      }
      // Grouping the radio buttons makes them mutually exclusive, so at most one config is
      // selected.
      buttonsGroup {
        configs.forEachIndexed { index, configInfo ->
          row {
            val radioButton =
              radioButton("").onChanged { button ->
                if (button.isSelected) {
                  selectedConfigPath = configInfo.configFile.absolutePath
                }
              }

            // The first config is preselected so the list never opens with nothing chosen.
            if (index == 0) {
              radioButton.component.isSelected = true
            }
            label(configInfo.displayName).bold().resizableColumn()

            // An empty label that fills the leftover width and pushes the edit and delete icons to
            // the row's right edge.
            cell(JBLabel()).align(AlignX.FILL)

            val editButton = JButton(AllIcons.Actions.Edit)
            editButton.isContentAreaFilled = false
            editButton.isBorderPainted = false
            editButton.addActionListener { handleEdit(project, configInfo.configFile, onUpdate) }

            cell(editButton).applyToComponent { toolTipText = "Edit ${configInfo.displayName}" }

            val deleteButton = JButton(AllIcons.General.Delete)
            deleteButton.isContentAreaFilled = false
            deleteButton.isBorderPainted = false
            // Delete passes the display name rather than the file, so the provider must find the
            // config by name.
            deleteButton.addActionListener { handleDelete(project, configInfo.displayName, onUpdate) }

            cell(deleteButton).applyToComponent { toolTipText = "Delete ${configInfo.displayName}" }
          }
        }
      }
    }

    val scrollPane =
      object : JBScrollPane(configsPanel) {
        // Recomputed on each layout pass from the current screen. For example, with a
        // 600-pixel-high screen and a scale of 1, the 450 default is capped to 390, which is 65%
        // of 600.
        override fun getPreferredSize(): Dimension = adaptiveScrollPaneSize(this, defaultHeight = 450)
      }
    mainPanel.add(scrollPane, BorderLayout.CENTER)

    val buttonsPanel = panel {
      this.row {
        button("Create Config") {
          // Names are read again at click time instead of taken from configs, so they include
          // changes made since the panel was built.
          val existingConfigNames =
            CanonicalConfigProvider().loadConfigs().map { it.displayName }.toSet()
          val dialog =
            CuttlefishCanonicalConfigDialog(
              project = project,
              existingConfigNames = existingConfigNames,
            )
          if (dialog.showAndGet()) {
            onUpdate()
          }
        }
        button("Import Config") {
          // Restricts the chooser to a single file with the json extension.
          val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("json")
          descriptor.title = "Select Canonical Configuration JSON File"

          // The callback runs only when the user actually picks a file.
          FileChooser.chooseFile(descriptor, project, null) { virtualFile ->
            val ioFile = virtualFile.toIoFile()
            handleImportConfig(project, ioFile, onUpdate)
          }
        }
      }
    }

    mainPanel.add(buttonsPanel, BorderLayout.SOUTH)

    // The layout is wrapped in a one-row DialogPanel to match the return type, and resizableRow
    // lets it grow vertically.
    return panel { this.row { cell(mainPanel).align(Align.FILL) }.resizableRow() }
  }

  /**
   * Handles the edit action for a selected configuration.
   *
   * @param project The current IntelliJ project.
   * @param configFile The file representing the config to be edited.
   * @param onUpdate Callback triggered if the edit is successful.
   */
  private fun handleEdit(project: Project, configFile: File, onUpdate: () -> Unit) {
    logger.info("Edit action for: ${configFile.nameWithoutExtension}")
    try {
      configFile.inputStream().use { inputStream ->
        val envSpec = CvdConfig.EnvironmentSpecification.parseFrom(inputStream)
        val existingConfigNames =
          CanonicalConfigProvider().loadConfigs().map { it.displayName }.toSet()
        // The file name without its extension is treated as the config's name and tells the dialog
        // which entry is being edited.
        val existingConfigName = configFile.nameWithoutExtension
        val dialog =
          CuttlefishCanonicalConfigDialog(
            project,
            initialConfig = envSpec,
            existingConfigNames = existingConfigNames,
            editingConfigName = existingConfigName,
          )
        if (dialog.showAndGet()) {
          onUpdate()
        }
      }
    } catch (e: IOException) {
      logger.error("Failed to read config file for editing: ${configFile.absolutePath}", e)
      Messages.showErrorDialog(project, "Failed to read configuration file.", "Error")
    }
  }

  /**
   * Handles the deletion of a configuration. Asks for confirmation before proceeding.
   *
   * @param project The current IntelliJ project.
   * @param configName The name of the config to delete.
   * @param onUpdate Callback triggered if deletion is successful.
   */
  private fun handleDelete(project: Project, configName: String, onUpdate: () -> Unit) {
    val result =
      Messages.showYesNoDialog(
        project,
        "Are you sure you want to delete the configuration '$configName'?",
        "Confirm Deletion",
        null, // Default icon
      )

    // Only an explicit Yes proceeds; choosing No or closing the prompt leaves everything
    // unchanged.
    if (result == Messages.YES) {
      logger.info("User confirmed deletion for: $configName")
      try {
        val provider = CanonicalConfigProvider()
        if (provider.deleteConfig(configName)) {
          logger.info("Successfully deleted config: $configName")
          onUpdate()
        } else {
          logger.warn("Failed to delete config: $configName")
          Messages.showErrorDialog(
            project,
            "Failed to delete configuration '$configName'.",
            "Error",
          )
        }
      } catch (e: Exception) {
        // Covers exceptions thrown by the provider, which are separate from the false return
        // handled above.
        logger.error("Error during deletion of config: $configName", e)
        Messages.showErrorDialog(
          project,
          "An error occurred while deleting configuration '$configName': ${e.message}",
          "Error",
        )
      }
    }
  }

  /**
   * Handles importing a configuration from a file.
   *
   * @param project The current IntelliJ project.
   * @param file The JSON file to import.
   * @param onUpdate Callback triggered if import is successful.
   */
  private fun handleImportConfig(project: Project, file: File, onUpdate: () -> Unit) {
    try {
      file.bufferedReader().use { reader ->
        val builder = CvdConfig.EnvironmentSpecification.newBuilder()
        // merge fills the builder from the JSON text. By default JsonFormat's parser rejects
        // unknown fields, and that error reaches the catch below.
        JsonFormat.parser().merge(reader, builder)
        val envSpec = builder.build()

        val existingConfigNames =
          CanonicalConfigProvider().loadConfigs().map { it.displayName }.toSet()

        // No editingConfigName is given, so the imported spec is offered as a new config prefilled
        // from the file.
        val dialog =
          CuttlefishCanonicalConfigDialog(
            project = project,
            initialConfig = envSpec,
            existingConfigNames = existingConfigNames,
          )

        if (dialog.showAndGet()) {
          onUpdate()
        }
      }
    } catch (e: Exception) {
      logger.error("Failed to import config from ${file.absolutePath}", e)
      Messages.showErrorDialog(
        project,
        "Failed to import configuration from ${file.name}:\n${e.message}",
        "Import Error",
      )
    }
  }
}
