/*
 * Workspace option for a local checkout. Its form has one folder field, bound to model.localRepo.
 * errorOnApply checks reject the path if it is blank, not a directory, a symlink, or lacks
 * build/envsetup.sh. On apply, the chosen path becomes model.repoDir, and its last segment becomes
 * the project name.
 */
package com.android.tools.asfp.wizard.projectimport.workspace

import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.UiUtils
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import kotlin.io.path.name

class LocalWorkspaceOption(
  val model: ProjectImportModel
) : AsfpWorkspaceOption {
  /**
   * Validators are registered once, right after the panel is built, so validateAll below runs
   * them.
   */
  private val rootPanel = createRootPanel().also {
    it.registerValidators(model)
  }

  override val id: String
    get() = "LocalWorkspaceOption"
  override val title: String
    get() = "Local"
  override val description: String
    get() = "Select a local Android Platform branch"
  override val uiComponent: DialogPanel
    get() = rootPanel

  private fun createRootPanel(): DialogPanel = panel {
    group("Select Local Workspace") {
      localRepo()
    }
  }

  private fun Panel.localRepo() {
    row("Repo checkout:") {
      val fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      textFieldWithBrowseButton(fileChooserDescriptor)
        .align(AlignX.FILL)
        .applyToComponent {
          UiUtils.getEmptyText(this).text = "Required"
        }
        .bindText(model::localRepo)
        .errorOnApply("") {
          it.text.isBlank()
        }
        .errorOnApply("Directory does not exist") {
          // Each path check trims the text, so surrounding spaces do not make a valid folder fail.
          !Files.isDirectory(
            Path.of(
              it.text.trim()
            )
          )
        }
        .errorOnApply("Symlinks are not supported") {
          Files.isSymbolicLink(
            Path.of(
              it.text.trim()
            )
          )
        }
        .errorOnApply("Not a valid Android checkout") {
          // A directory counts as a checkout only if build/envsetup.sh is a regular file inside
          // it.
          !Files.isRegularFile(
            Path.of(
              it.text.trim(),
              "build",
              "envsetup.sh"
            )
          )
        }
    }
  }

  override fun validateAll() = rootPanel.validateAll()

  override fun applyToModel(model: ProjectImportModel, parentComponent: JComponent) {
    // Trailing separators are dropped before normalize: "/work/aosp/" becomes /work/aosp, so name
    // below yields "aosp" rather than an empty segment.
    model.repoDir = Path.of(model.localRepo.trim().trimEnd(File.separatorChar)).normalize()
    model.projectName = model.repoDir.name
  }
}
