/*
 * Supplies the workspace option in which the user picks an existing checkout folder on disk. One
 * row with a folder chooser binds its text to the model's localRepo, and on apply reports blank
 * input, missing directories, symlinks and folders lacking build/envsetup.sh. The panel is built
 * once, and both uiComponent and validateAll use that same instance.
 */
package com.android.tools.asfp.wizard.projectimport.workspace

import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import java.nio.file.Files
import java.nio.file.Path

class LocalWorkspaceOption(
  val model: ProjectImportModel
) : AsfpWorkspaceOption {
  /**
   * Built once at construction, so the panel shown through uiComponent is the same one that
   * validateAll checks.
   */
  private val rootPanel: DialogPanel = createRootPanel().apply { registerValidators(model) }

  private fun createRootPanel(): DialogPanel {
    return panel {
      group("Select Local Workspace") {
        localRepo()
      }
    }
  }

  private fun Panel.localRepo() {
    row("Repo checkout:") {
      val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()

      // The blank check has an empty message, so an empty field is flagged with no text beyond the
      // "Required" placeholder. The path checks trim the text before building a Path.
      textFieldWithBrowseButton(descriptor)
        .align(AlignX.FILL)
        .applyToComponent {
          UiUtils.getEmptyText(this).also {
            it.text = "Required"
          }
        }
        .bindText(model::localRepo)
        .errorOnApply("") { it.text.isBlank() }
        .errorOnApply("Directory does not exist") { !Files.isDirectory(Path.of(it.text.trim())) }
        .errorOnApply("Symlinks are not supported") { Files.isSymbolicLink(Path.of(it.text.trim())) }
        // A platform checkout is recognised by its build/envsetup.sh script.
        .errorOnApply("Not a valid Android checkout") { !Files.isRegularFile(Path.of(it.text.trim(), "build", "envsetup.sh")) }
    }
  }

  override val id: String = "LocalWorkspaceOption"
  override val title: String = "Local"
  override val description: String = "Select a local Android Platform branch"
  override val uiComponent: DialogPanel = rootPanel
  /**
   * Returns the panel's validation results; an empty list means every check passed.
   */
  override fun validateAll(): List<ValidationInfo> = rootPanel.validateAll()
}
