/*
 * Collects a YAML project config, a Soong partial compile flag and the project name and location,
 * and stores them all in the shared ProjectImportModel. onEntering builds the editor, the reset
 * link and the panel, and getComponent and onProceeding read these lateinit fields, so onEntering
 * must run before both. Editor edits are copied straight into model.configContent. A chosen config
 * file is read on model.scope, and the snapshot and editor are then updated on the Main
 * dispatcher. onProceeding stops while any validator fails and otherwise applies the bound fields
 * to the model.
 */
package com.android.tools.asfp.wizard.projectimport.step

import com.android.tools.adtui.stdui.CommonTextBorder
import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.idea.wizard.model.ModelWizardStep
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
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
import java.awt.Font
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.yaml.YAMLFileType

class ConfigureProjectStep(model: ProjectImportModel) : ModelWizardStep<ProjectImportModel>(model, "Configure Project") {

    private lateinit var editor: EditorTextField
    private lateinit var rootPanel: DialogPanel

    /**
     * Taken once at construction. It seeds the snapshot on each entering and is restored when the
     * config path field is cleared.
     */
    private val defaultConfigContent = model.configContent

    private lateinit var resetActionLink: ActionLink

    /**
     * The text that Reset restores and that the editor text is compared against. Loading a config
     * file replaces it.
     */
    private lateinit var editorTextSnapshot: String

    override fun onEntering() {
        editorTextSnapshot = defaultConfigContent
        // Created before the editor because the editor's listener reads it. Its action reads
        // editor only when clicked, after the editor has been assigned.
        resetActionLink = ActionLink("Reset") {
            editor.text = editorTextSnapshot
        }.apply {
            isVisible = false
        }
        editor = object : EditorTextField(editorTextSnapshot, model.parentProject, YAMLFileType.YML) {
            override fun createEditor(): EditorEx = super.createEditor().apply {
                setVerticalScrollbarVisible(true)
                setHorizontalScrollbarVisible(true)
            }
        }.apply {
            isOneLineMode = false
            font = Font("Monospaced", Font.PLAIN, JBUIScale.scaleFontSize(12.0f))
            border = CommonTextBorder()
            addDocumentListener(object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    model.configContent = event.document.text
                    // The link shows only when the text differs from the snapshot. When a file
                    // loads, the snapshot is set first and then the editor text, so the listener
                    // sees equal text and hides the link.
                    resetActionLink.isVisible = event.document.text != editorTextSnapshot
                }
            })
        }
        rootPanel = createRootPanel().apply {
            border = JBUI.Borders.empty(12)
            registerValidators(model)
        }
    }

    override fun onProceeding() {
        // check throws IllegalStateException if any validator reports an error, so the step never
        // applies invalid input.
        check(rootPanel.validateAll().isEmpty()) { "Wizard dialog contains invalid fields" }
        // Writes the checkbox, name and location bindings into the model. Config text needs no
        // apply because the listener already stored it.
        rootPanel.apply()
    }

    override fun getComponent(): JComponent = rootPanel

    private fun createRootPanel() = panel {
        configFile()
        resetActionLink()
        editorTextField()
        separator()
        soongPartialCompile()
        projectMetadata()
    }

    private fun Panel.configFile() {
        row("Import from config:") {
            textFieldWithBrowseButton(
                fileChooserDescriptor = FileChooserDescriptorFactory.singleFile().withTitle("Select File"),
                project = model.parentProject,
                fileChosen = { file ->
                    model.scope.launch {
                        // A read failure becomes an empty config, which replaces both the snapshot
                        // and the editor text.
                        val config = try {
                            file.readText()
                        } catch (e: Exception) {
                            ""
                        }
                        model.configContent = config
                        // The snapshot and editor change only on Main. The snapshot is set before
                        // the text so the reset link ends up hidden.
                        withContext(Dispatchers.Main) {
                            editorTextSnapshot = model.configContent
                            editor.text = model.configContent
                        }
                    }
                    return@textFieldWithBrowseButton file.path
                }
            )
                .align(AlignX.FILL)
                .onChangedContext { component, _ ->
                    model.scope.launch {
                        // A blank path restores the construction-time content. Otherwise the typed
                        // path is read, and any exception yields an empty config.
                        val config = if (component.text.isBlank()) defaultConfigContent else try {
                            Path.of(component.text).readText()
                        } catch (e: Exception) {
                            ""
                        }
                        model.configContent = config
                        withContext(Dispatchers.Main) {
                            editorTextSnapshot = model.configContent
                            editor.text = model.configContent
                        }
                    }
                }
                .validationOnInput { component ->
                    when {
                        // A blank field is valid. A non-blank path must name an existing regular
                        // file, so directories are rejected.
                        component.text.isNotBlank() && !Files.isRegularFile(Path.of(component.text)) -> {
                            ValidationInfo("File does not exist")
                        }
                        else -> null
                    }
                }
        }
    }

    private fun Panel.resetActionLink() {
        row { cell(resetActionLink) }
    }

    private fun Panel.editorTextField() {
        row {
            cell(editor)
                .align(Align.FILL)
                .errorOnApply("Config content is malformed") {
                    try {
                        deserializeProjectConfig(editor.text)
                        false
                    } catch (e: Exception) {
                        true
                    }
                }
        }.resizableRow()
    }

    private fun Panel.soongPartialCompile() {
        row {
            // Bound to model.shouldUseSoongPartialCompile, which is only written when onProceeding
            // applies the panel.
            checkBox("Enable Soong partial compile").align(AlignX.FILL)
                .bindSelected(model::shouldUseSoongPartialCompile)
        }.rowComment("Try this new feature for faster incremental builds!")
    }

    private fun Panel.projectMetadata() {
        // The location follows the project name until the user picks a different one.
        var shouldSync = true
        lateinit var projectName: Cell<JBTextField>
        lateinit var projectDir: Cell<TextFieldWithBrowseButton>
        separator().topGap(TopGap.SMALL).bottomGap(BottomGap.SMALL)
        row("Project name:") {
            projectName = textField()
                .align(AlignX.FILL)
                .applyToComponent { emptyText.text = "Required" }
                .bindText(model::projectName)
                .onChanged {
                    if (shouldSync) {
                        // Setting the location here also fires its onChanged, which recomputes
                        // shouldSync as true because the text matches the computed root.
                        projectDir.component.text = ProjectImportModel.computeProjectRoot(it.text)
                    }
                }
                .errorOnApply("") { it.text.isBlank() }
        }
        row("Location:") {
            projectDir = textFieldWithBrowseButton(
                fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
            ).align(AlignX.FILL)
                .applyToComponent { UiUtils.getEmptyText(this).text = "Required" }
                .bindText(model::projectDirectory)
                .onChanged {
                    // Syncing stops once the location differs from computeProjectRoot of the
                    // current name. It resumes if the user types that computed value back.
                    shouldSync = (it.text == ProjectImportModel.computeProjectRoot(projectName.component.text))
                }
                .errorOnApply("") { it.text.isBlank() }
                .errorOnApply("Directory is already used") {
                    // The path is trimmed before the check, and any existing file or directory
                    // there is an error.
                    Files.exists(Path.of(it.text.trim()))
                }
        }
    }

}
