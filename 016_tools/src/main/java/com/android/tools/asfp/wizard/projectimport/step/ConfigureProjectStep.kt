/*
 * A wizard step that lets the user load a YAML project template from a file, edit it in an
 * embedded editor, and set build and project metadata. onEntering builds the reset link, the
 * editor and then the panel, because the panel rows embed those two components. Template loads run
 * on model.scope and switch to Dispatchers.Main to update the snapshot and the editor text. The
 * editor's document listener then copies the text into model.templateContent. onProceeding checks
 * every validator before writing the bound fields into the model.
 */
package com.android.tools.asfp.wizard.projectimport.step

import com.android.tools.adtui.stdui.CommonTextBorder
import com.android.tools.asfp.config.deserializeProjectTemplate
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.idea.wizard.model.ModelWizardStep
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.readText
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import org.jetbrains.yaml.YAMLFileType
import java.awt.Font
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("UnstableApiUsage")
class ConfigureProjectStep(
  model: ProjectImportModel,
) : ModelWizardStep<ProjectImportModel>(
  model,
  "Configure Project",
) {

  override fun getComponent(): JComponent = rootPanel

  private lateinit var rootPanel: DialogPanel

  /**
   * Captured once, at construction. It is the first Reset target and the content restored when the
   * template path field is cleared.
   */
  private val defaultTemplateContent = model.templateContent

  private lateinit var editor: EditorTextField
  private lateinit var resetActionLink: ActionLink

  /**
   * The text the Reset link restores. Each template load replaces it, so Reset returns to the last
   * loaded template rather than the defaults.
   */
  private lateinit var editorTextSnapshot: String

  /**
   * Holds the latest path-driven load so the next change to the path cancels it. Without this, an
   * older, slower read could finish last and overwrite the newer content.
   */
  private var templatePathJob: Job? = null

  override fun onEntering() {
    editorTextSnapshot = defaultTemplateContent

    // The lambda reads editor only when clicked, so it can be created before editor is assigned.
    resetActionLink = ActionLink("Reset") { editor.text = editorTextSnapshot }
      .apply {
        // The link starts visible when the model already holds edited content, for example when
        // the step is entered again after editing.
        isVisible = this@ConfigureProjectStep.model.templateContent != editorTextSnapshot
      }

    editor = object : EditorTextField(
      model.templateContent,
      model.parentProject,
      YAMLFileType.YML
    ) {
      override fun createEditor() = super.createEditor().apply {
        isVerticalScrollbarVisible = true
        isHorizontalScrollbarVisible = true
        settings.apply {
          isLineNumbersShown = true
          isUseSoftWraps = true
        }
      }
    }.apply {
      isOneLineMode = false
      font = Font(Font.MONOSPACED, Font.PLAIN, JBUIScale.scaleFontSize(12f))
      border = CommonTextBorder()
      addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          // Assigning editor.text from Reset or from a load also fires this listener, so the model
          // and the link's visibility follow those changes too.
          model.templateContent = event.document.text
          resetActionLink.isVisible =
            event.document.text != editorTextSnapshot
        }
      })
    }

    rootPanel = createRootPanel()
      .apply {
        border = JBUI.Borders.empty(12)
        registerValidators(model)
      }
  }

  override fun onProceeding() {
    // validateAll returns the failing validations, and check throws IllegalStateException if there
    // are any. Only after that does apply copy the checkbox, name and location into the model.
    check(rootPanel.validateAll().isEmpty()) { "Wizard dialog contains invalid fields" }
    rootPanel.apply()
  }

  private fun createRootPanel(): DialogPanel = panel {
    templateFile()
    resetActionLink()
    editorTextField()

    separator()

    soongPartialCompile()

    projectMetadata()
  }

  private fun Panel.templateFile() {
    row("Import from template:") {
      textFieldWithBrowseButton(
        FileChooserDescriptorFactory.singleFile().withTitle("Select File"),
        model.parentProject,
        { file ->
          model.scope.launch {
            // A read failure yields an empty template instead of propagating the exception out of
            // the coroutine.
            model.templateContent = try {
              file.readText()
            } catch (e: Exception) {
              ""
            }
            withContext(Dispatchers.Main) {
              editorTextSnapshot = model.templateContent
              editor.text = model.templateContent
            }
          }

          // The returned path becomes the text of the browse field.
          file.path
        }
      )
        .align(AlignX.FILL)
        .onChangedContext { textBrowseField, _ ->
          templatePathJob?.cancel()
          templatePathJob = model.scope.launch {
            // A blank path means the built-in template. For example, clearing the field restores
            // the content the step started with.
            val content = if (textBrowseField.text.isBlank()) {
              defaultTemplateContent
            } else {
              try {
                Path.of(textBrowseField.text).readText()
              } catch (e: Exception) {
                ""
              }
            }
            withContext(Dispatchers.Main) {
              model.templateContent = content
              editorTextSnapshot = content
              editor.text = content
            }
          }
        }
        .validationOnInput { textBrowseField ->
          if (textBrowseField.text.isNotBlank()) {
            // Blank input is accepted. Otherwise, validation passes only if the path names a
            // regular file, so a directory is rejected too.
            val path = Path.of(textBrowseField.text)
            if (!Files.isRegularFile(path)) {
              return@validationOnInput ValidationInfo("File does not exist")
            }
          }
          return@validationOnInput null
        }
    }
  }

  private fun Panel.resetActionLink() {
    row {
      cell(resetActionLink)
    }
  }

  private fun Panel.editorTextField() {
    row {
      cell(editor)
        .align(Align.FILL)
        .errorOnApply("Template content is malformed") {
          // errorOnApply reports an error when the lambda returns true. A successful parse
          // therefore returns false, and any exception from deserializeProjectTemplate marks the
          // content as malformed.
          return@errorOnApply try {
            deserializeProjectTemplate(editor.text)
            false
          } catch (e: Exception) {
            true
          }
        }
    }.resizableRow()
  }

  private fun Panel.soongPartialCompile() {
    row {
      checkBox("Enable Soong partial compile")
        .align(AlignX.FILL)
        .bindSelected(model::shouldUseSoongPartialCompile)
    }.rowComment("Try this new feature for faster incremental builds!")
  }

  private fun Panel.projectMetadata() {
    // The location follows the project name until the user sets a different one.
    var shouldSync = true

    lateinit var projectName: Cell<JBTextField>
    lateinit var projectDir: Cell<TextFieldWithBrowseButton>

    separator()
      .topGap(TopGap.SMALL)
      .bottomGap(BottomGap.SMALL)

    row("Project name:") {
      projectName = textField()
        .align(AlignX.FILL)
        .applyToComponent {
          emptyText.text = "Required"
        }
        .bindText(model::projectName)
        .onChanged {
          // For example, typing a name sets the location to computeProjectRoot of that name, as
          // long as the user has not set a location of their own.
          if (shouldSync) {
            projectDir.component.text = ProjectImportModel.computeProjectRoot(it.text)
          }
        }
        .errorOnApply("") { component ->
          component.text.isBlank()
        }
    }
    row("Location:") {
      projectDir =
        textFieldWithBrowseButton(
          FileChooserDescriptorFactory.createSingleFolderDescriptor()
        )
          .align(AlignX.FILL)
          .applyToComponent {
            UiUtils.getEmptyText(this).text = "Required"
          }
          .bindText(model::projectDirectory)
          .onChanged {
            // This runs on every location change, including the update from the name field. That
            // update keeps it true, a manual edit turns it off, and typing the computed root back
            // turns syncing on again.
            shouldSync = it.text == ProjectImportModel.computeProjectRoot(projectName.component.text)
          }
          .errorOnApply("") { component ->
            component.text.isBlank()
          }
          .errorOnApply("Directory is already used") { component ->
            Files.exists(Path.of(component.text.trim()))
          }
    }
  }
}
