/*
 * Collects the settings for importing a project: a lunch target, include and exclude lists of
 * directories and modules, C++ and Rust toggles, environment variables, and a project name and
 * location. Each entry to the step starts a background scan of the repo directory, clears the four
 * tables and builds a fresh panel. Proceeding validates that panel and writes its field values
 * back into ProjectImportModel. Directory entries are checked by isValidDirectory, which uses the
 * scan's results once it has finished and checks the disk directly before then.
 */
package com.android.tools.asfp.wizard.projectimport.step

import com.android.tools.asfp.config.OtherLanguage
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.asfp.wizard.projectimport.ui.EnvironmentVariablesTextField
import com.android.tools.idea.observable.collections.ObservableList
import com.android.tools.idea.wizard.model.ModelWizardStep
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel

import java.awt.Component
import java.awt.GridLayout
import java.awt.Insets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.border.LineBorder
import javax.swing.table.DefaultTableCellRenderer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigureProjectStep(model: ProjectImportModel) :
  ModelWizardStep<ProjectImportModel>(model, "Configure Project") {
  /**
   * The four tables are cleared and refilled on every entry to the step, and each one gets a
   * centered header.
   */
  private val directoriesTable = DirectoriesTable(model.directoriesBinding, "Include").apply {
    tableHeader.defaultRenderer = CenterHeaderRenderer()
  }
  private val directoriesExcludeTable = DirectoriesTable(model.directoriesExcludeBinding, "Exclude").apply {
    tableHeader.defaultRenderer = CenterHeaderRenderer()
  }
  private val modulesTable = ModulesTable(model.modulesBinding, "Include").apply {
    tableHeader.defaultRenderer = CenterHeaderRenderer()
  }
  private val modulesExcludeTable = ModulesTable(model.modulesExcludeBinding, "Exclude").apply {
    tableHeader.defaultRenderer = CenterHeaderRenderer()
  }
  private lateinit var rootPanel: DialogPanel
  /**
   * Filled from an IO thread, so a concurrent set is used. The flag is set only after the walk
   * completes, and readers check it before they rely on the set.
   */
  internal val validDirectories = ConcurrentHashMap.newKeySet<Path>()
  internal val finishedLoadingDirectories = AtomicBoolean(false)

  /**
   * The scan is launched first and returns at once. The tables are then cleared and a new panel is
   * built, so its bindings read the model's current values.
   */
  override fun onEntering() {
    loadValidDirectories()
    directoriesTable.reset()
    directoriesExcludeTable.reset()
    modulesTable.reset()
    modulesExcludeTable.reset()
    rootPanel = createRootPanel().apply {
      border = JBUI.Borders.empty(12)
      registerValidators(model)
    }
  }

  override fun onProceeding() {
    // This runs every validator, including each errorOnApply check. Any error throws
    // IllegalStateException; with no errors, apply copies the component values into the model.
    if (rootPanel.validateAll().isNotEmpty()) error("Wizard dialog contains invalid fields")
    rootPanel.apply()
  }

  override fun getComponent(): JComponent = rootPanel

  /**
   * Files.walk counts repoDir as depth 0, so repoDir/a/b/c/d/e is included but repoDir/a/b/c/d/e/f
   * is not. If the walk throws, the flag is never set and isValidDirectory keeps using its disk
   * check.
   */
  private fun loadValidDirectories() {
    model.scope.launch {
      withContext(Dispatchers.IO) {
        // Walk the repo dir up to a max of 5 levels deep
        Files.walk(model.repoDir, 5).use { paths ->
          paths
            .filter { Files.isDirectory(it) }
            .forEach { validDirectories.add(it) }
        }
        // Set this flag so we don't accidentally read validDirectories before it is
        // finished being populated
        finishedLoadingDirectories.set(true)
      }
    }
  }

  private fun createRootPanel(): DialogPanel {
    return panel {
      group("Configure Project") {
        lunchTarget()
        projectSources()
        otherLanguages()
        environmentVars()
        projectMetadata()
      }.resizableRow()
    }
  }

  /**
   * The empty error message still blocks proceeding when the field is blank; the check runs only
   * at apply time.
   */
  private fun Panel.lunchTarget() {
    row("Lunch target:") {
      textField()
        .align(AlignX.FILL)
        .applyToComponent { emptyText.text = "Required" }
        .bindText(model::lunchTarget)
        .errorOnApply("") { it.text.isBlank() }
    }
  }

  private fun Panel.projectSources() {
    val directoriesTableUI = createDirectoriesTableUI("Include", directoriesTable)
    val directoriesExcludeTableUI = createDirectoriesTableUI("Exclude", directoriesExcludeTable)
    val modulesTableUI = createModulesTableUI("Include", modulesTable)
    val modulesExcludeTableUI = createModulesTableUI("Exclude", modulesExcludeTable)

    // Each tab is a one-row, two-column grid with a 5 px gap: the include table sits on the left
    // and the exclude table on the right.
    val pane = JBTabbedPane()
    pane.addTab("Directories", JPanel(GridLayout(1, 2, 5, 0)).apply {
      add(JScrollPane(directoriesTableUI))
      add(JScrollPane(directoriesExcludeTableUI))
    })
    pane.addTab("Modules", JPanel(GridLayout(1, 2, 5, 0)).apply {
      add(JScrollPane(modulesTableUI))
      add(JScrollPane(modulesExcludeTableUI))
    })
    row {
      scrollCell(pane)
        .align(Align.FILL)
        .label("Project sources:", LabelPosition.TOP)
    }
  }

  /**
   * The add action splits the dialog text on whitespace and commas, drops blank tokens and strips
   * quotes, then normalizes each path. For example, "foo", out/../qux gives foo and qux, each
   * resolved under repoDir. An absolute path outside repoDir comes back unchanged from resolve, so
   * addDirectory rejects it.
   */
  private fun createDirectoriesTableUI(name: String, table: DirectoriesTable): JPanel {
    return ToolbarDecorator.createDecorator(table)
      .setVisibleRowCount(5)
      .setAddAction {
        val dialog = ModalTextAreaDialog("Directories to $name")
        dialog.show()
        if (dialog.isOK) {
          dialog.text
            .split("[\\s,]+".toRegex())
            .asSequence()
            .mapNotNull { it.trim().trim('"').takeIf(String::isNotBlank) }
            .map { Path.of(it).normalize() }
            .map { if (it.startsWith(model.repoDir)) it else model.repoDir.resolve(it) }
            // Remove duplicates while preserving order
            .distinct()
            .forEach(table::addDirectory)
        }
      }
      .setRemoveAction {
        // Rows are removed from highest to lowest so that earlier removals don't shift later
        // indices; with rows [1, 3] selected, row 3 is removed first, then row 1.
        table.selectedRows
          .sortedDescending()
          .forEach(table::removeDirectory)
      }
      .addExtraAction(SelectPathAction(table))
      .disableUpDownActions()
      .createPanel()
  }

  /**
   * Modules are kept as plain strings, with no path resolution or validity check. distinct drops
   * repeats within one input, and the table's dedupe set drops repeats across inputs.
   */
  private fun createModulesTableUI(name: String, table: ModulesTable): JPanel {
    return ToolbarDecorator.createDecorator(table)
      .setVisibleRowCount(5)
      .setAddAction {
    val dialog = ModalTextAreaDialog("Modules to $name")
    dialog.show()
    if (dialog.isOK) {
      dialog.text
        .split("[\\s,]+".toRegex())
        .asSequence()
        .mapNotNull { it.trim().trim('"').takeIf(String::isNotBlank) }
        // Remove duplicates while preserving order
        .distinct()
        .forEach(table::addModule)
    }
  }
      .setRemoveAction {
    table.selectedRows
      .sortedDescending()
      .forEach(table::removeModule)
  }
  .disableUpDownActions()
  .createPanel()
  }

  /**
   * Each checkbox is bound to a boolean flag on the model.
   */
  private fun Panel.otherLanguages() {
    row { label("Include other languages:") }
    indent {
      row { checkBox(OtherLanguage.CPP.displayText).bindSelected(model::shouldEnableCpp) }
      row { checkBox(OtherLanguage.RUST.displayText).bindSelected(model::shouldEnableRust) }
    }
  }

  private fun Panel.environmentVars() {
    row("Environment variables:") {
      // The getter reads envVars from the field when the panel applies, and the setter pushes the
      // model's value into the field through updateUserVars when the panel resets.
      cell(EnvironmentVariablesTextField())
        .align(AlignX.FILL)
        .bind(
          { textField -> textField.envVars },
          { textField, envVars -> textField.updateUserVars(envVars) },
          model::environmentVars.toMutableProperty()
        )
    }.rowComment("Semicolon-separated list of vars: KEY1=VAL1; KEY2=VAL2")
  }

  private fun Panel.projectMetadata() {
    // Both cells are lateinit because each row's onChanged handler refers to the other row's cell,
    // which is assigned later.
    lateinit var projectName: Cell<JBTextField>
    lateinit var projectDir: Cell<TextFieldWithBrowseButton>
    // The location follows the name only while it still equals computeProjectRoot(name). Editing
    // the location to anything else stops the syncing, and editing it back to the computed value
    // starts it again.
    var shouldSync = true

    separator()
      .topGap(TopGap.SMALL)
      .bottomGap(BottomGap.SMALL)
    row("Project name:") {
      projectName = textField()
        .align(AlignX.FILL)
        .applyToComponent { emptyText.text = "Required" }
        .bindText(model::projectName)
        .onChanged {
          if (shouldSync) {
            // Setting this text fires the location's own onChanged handler, which recomputes
            // shouldSync; the new text matches the computed root, so shouldSync stays true.
            projectDir.component.text = ProjectImportModel.computeProjectRoot(it.text)
          }
        }
        .errorOnApply("") { it.text.isBlank() }
    }
    row("Location:") {
      val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      projectDir = textFieldWithBrowseButton(descriptor)
        .align(AlignX.FILL)
        .applyToComponent { UiUtils.getEmptyText(this).text = "Required" }
        .bindText(model::projectDirectory)
        .onChanged { shouldSync = it.text == ProjectImportModel.computeProjectRoot(projectName.component.text) }
        .errorOnApply("") { it.text.isBlank() }
        .errorOnApply("Directory is already used") { Files.exists(Path.of(it.text.trim())) }
    }
  }

  /**
   * Before the scan finishes, any directory under repoDir is accepted. Afterwards, only exact path
   * matches from the scan are accepted, so a directory more than five levels deep passes only
   * through the first check.
   */
  private fun isValidDirectory(path: Path): Boolean {
    return if (finishedLoadingDirectories.get()) validDirectories.contains(path)
    else path.startsWith(model.repoDir) && Files.isDirectory(path)
  }

  /**
   * DialogWrapper's init() builds the center panel, which assigns textArea. The text getter is
   * therefore usable only after this init block has run.
   */
  internal inner class ModalTextAreaDialog(name: String) : DialogWrapper(model.parentProject, false) {
    private lateinit var textArea: Cell<JBTextArea>
    init {
      init()
      title = name
    }

    override fun createCenterPanel(): JComponent {
      return panel {
        row {
          textArea = textArea()
            .rows(10)
            .columns(30)
            .align(Align.FILL)
            .applyToComponent {
              lineWrap = true
              background = JBColor(Gray._224, Gray._32)
              border = object : LineBorder(JBColor.LIGHT_GRAY, 2, true) {
                override fun getBorderInsets(c: Component, insets: Insets): Insets {
                  // Kotlin's index-set on Insets calls set(8, 8, 8, 8), which pads every side by 8
                  // inside the rounded 2 px border.
                  insets[8, 8, 8] = 8
                  return insets
                }
              }
            }
            .comment("Space and comma delimiting supported")
            .focused()
        }
      }
    }

    val text: String get() = textArea.component.text
  }

  /**
   * Rows are stored in the given observable list. The dedupe set mirrors those rows so that
   * repeated adds are ignored. Inside this class, model is the table model, while isValidDirectory
   * still uses the step's model.
   */
  private inner class DirectoriesTable(val directories: ObservableList<Path>, name: String) : TableView<Path>() {
    private val model = ListTableModel<Path>(arrayOf(DirectoriesColumn(name)), directories).also(::setModelAndUpdateColumns)
    private val dedupe = mutableSetOf<Path>()

    fun addDirectory(directory: Path) {
      // Paths that are duplicates or not valid directories are dropped without any message.
      if (directory in dedupe || !isValidDirectory(directory)) return
      model.addRow(directory)
      dedupe += directory
    }

    fun removeDirectory(row: Int) {
      // The value is read before its row is removed so that it can also be dropped from dedupe.
      val pathToRemove = model.getRowValue(row)
      model.removeRow(row)
      dedupe -= pathToRemove
    }

    /**
     * The bound list is cleared and the table is told to redraw; clearing dedupe lets the same
     * entries be added again.
     */
    fun reset() {
      directories.clear()
      model.fireTableDataChanged()
      dedupe.clear()
    }

    private inner class DirectoriesColumn(name: String) : ColumnInfo<Path, String>(name) {
      override fun valueOf(item: Path) = item.toString()
    }
  }

  /**
   * Works the same way as DirectoriesTable but stores module strings and has no validity check.
   */
  private inner class ModulesTable(val modules: ObservableList<String>, name: String) : TableView<String>() {
    private val model = ListTableModel<String>(arrayOf(ModulesColumn(name)), modules).also(::setModelAndUpdateColumns)
    private val dedupe = mutableSetOf<String>()

    fun addModule(module: String) {
      if (module in dedupe) return
      model.addRow(module)
      dedupe += module
    }

    fun removeModule(row: Int) {
      val pathToRemove = model.getRowValue(row)
      model.removeRow(row)
      dedupe -= pathToRemove
    }

    fun reset() {
      modules.clear()
      model.fireTableDataChanged()
      dedupe.clear()
    }

    private inner class ModulesColumn(name: String) : ColumnInfo<String, String>(name) {
      override fun valueOf(item: String) = item
    }
  }

  /**
   * A folder chooser rooted at repoDir that allows more than one selection. Each chosen folder
   * goes through addDirectory, so the dedupe and validity checks still apply.
   */
  private inner class SelectPathAction(val table: DirectoriesTable) :
    AnAction("Select Path", null, AllIcons.Nodes.Folder) {

    override fun actionPerformed(event: AnActionEvent) {
      val repoVfs = VfsUtil.findFile(model.repoDir, true)
      FileChooserFactory.getInstance()
        .createPathChooser(
          FileChooserDescriptorFactory.createMultipleFoldersDescriptor().withRoots(repoVfs),
          model.parentProject,
          null
        )
        .choose(repoVfs) { files ->
          files.forEach { dir -> table.addDirectory(dir.toNioPath()) }
        }
    }
  }

  /**
   * Centers the column header text in every table.
   */
  private class CenterHeaderRenderer : DefaultTableCellRenderer() {
    init {
      horizontalAlignment = SwingConstants.CENTER
    }
  }
}
