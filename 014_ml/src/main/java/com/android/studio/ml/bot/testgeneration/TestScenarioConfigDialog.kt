/*
 * A modal dialog that collects the settings for generating tests for one class: a test class name,
 * a destination package and the methods to cover. createCenterPanel builds the form and fills the
 * method table through updateMethodsTable, which runs again whenever the inherited-methods box is
 * toggled. On OK, doOKAction checks that methods are selected, validates the package name and
 * picks or creates a test source root. Any failed check returns early and leaves the dialog open.
 * After a successful OK, callers read testClassName, selectedMethods, destinationPsiPackage and
 * destinationDirectory; reading destinationDirectory resolves the package directory lazily, inside
 * a write command.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.SmlBundle
import com.intellij.CommonBundle
import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.ide.util.PropertiesComponent
import com.intellij.java.JavaBundle
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameHelper
import com.intellij.psi.PsiPackage
import com.intellij.psi.codeStyle.JavaCodeStyleSettings
import com.intellij.psi.impl.file.PsiPackageImpl
import com.intellij.refactoring.PackageWrapper
import com.intellij.refactoring.ui.MemberSelectionTable
import com.intellij.refactoring.ui.PackageNameReferenceEditorCombo
import com.intellij.refactoring.util.CommonMoveClassesOrPackagesUtil
import com.intellij.refactoring.util.classMembers.MemberInfo
import com.intellij.testIntegration.TestIntegrationUtils
import com.intellij.testIntegration.createTest.CreateTestUtils
import com.intellij.ui.EditorTextField
import com.intellij.ui.RecentsManager
import com.intellij.ui.ReferenceEditorComboWithBrowseButton
import com.intellij.ui.ScrollPaneFactory
import com.intellij.util.CommonJavaRefactoringUtil
import com.intellij.util.application
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * inputClass supplies the methods and the default test name, inputPackage the default destination,
 * and inputModule the test roots to search.
 */
class TestScenarioConfigDialog(
  private val project: Project,
  private val inputClass: PsiClass,
  private val inputPackage: PsiPackage,
  private val inputModule: Module,
) : DialogWrapper(project, true) {

  /**
   * Assigned in createCenterPanel, so testClassName and the preferred focus component only work
   * once super.init() has built the panel.
   */
  private lateinit var testClassNameField: EditorTextField
  private lateinit var destinationPackageField: ReferenceEditorComboWithBrowseButton
  /**
   * Set only when doOKAction passes every check; reading it before a successful OK throws
   * UninitializedPropertyAccessException.
   */
  lateinit var destinationPsiPackage: PsiPackage
    private set

  private val methodsTable = MemberSelectionTable(emptyList(), null)
  private val showInheritedMethodsBox = JCheckBox(SmlBundle.message("sml.studiobot.testGeneration.dialog.showInherited"))
  private val selectAllMethodsBox = JCheckBox(SmlBundle.message("sml.studiobot.testGeneration.dialog.selectAll"))

  /**
   * Kept as a closure so the write action that creates the directory runs only when
   * destinationDirectory is read, not during validation.
   */
  private lateinit var destinationDirectoryProvider: () -> PsiDirectory

  /**
   * Each read invokes the provider again, so each read runs a new write command.
   */
  val destinationDirectory: PsiDirectory
    get() = destinationDirectoryProvider.invoke()

  /**
   * Holds the latest result of extractClassMethods; the select-all listener and the table refresh
   * both work on this list.
   */
  private var targetMethods: List<MemberInfo> = emptyList()

  val testClassName: String
    get() = testClassNameField.text

  /**
   * Returns display names rather than PSI members; an empty result blocks OK in doOKAction.
   */
  val selectedMethods: List<String>
    get() = methodsTable.selectedMemberInfos.map { it.displayName }

  init {
    title = SmlBundle.message("sml.studiobot.testGeneration.config.dialog.title")
    // The title is set first, then super.init() builds the dialog, which runs createCenterPanel
    // and assigns the lateinit fields.
    super.init()
  }

  override fun getHelpId(): String {
    return SmlBundle.getMessage("sml.studiobot.testGeneration.dialog.helpId")
  }

  override fun getDimensionServiceKey(): String {
    // Uses the class name as the key, so the stored size and position are shared by every instance
    // of this dialog.
    return javaClass.name
  }

  override fun getPreferredFocusedComponent(): JComponent {
    return testClassNameField
  }

  override fun createCenterPanel(): JComponent {
    val panel = JPanel(GridBagLayout())
    val constr = GridBagConstraints().apply { this.fill = GridBagConstraints.HORIZONTAL; this.anchor = GridBagConstraints.WEST }

    // Each row takes the current value and then increments it: 1 is the class name, 2 the package,
    // 3 the checkboxes and 4 the method table.
    var gridy = 1
    constr.gridheight = 1

    // Target class name input
    constr.insets = insets(6)
    constr.gridy = gridy++
    constr.gridx = 0
    constr.weightx = 0.0
    constr.gridwidth = 1
    panel.add(JLabel(SmlBundle.message("sml.studiobot.testGeneration.dialog.className")), constr)
    testClassNameField = EditorTextField(suggestTestClassName(inputClass)).apply {
      document.addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          // Runs on each edit, so OK stays enabled only while the text is a Java identifier, e.g.
          // "FooTest" passes while "Foo Test" or an empty field disables it.
          okAction.isEnabled = PsiNameHelper.getInstance(this@TestScenarioConfigDialog.project).isIdentifier(testClassNameField.text)
        }
      })
    }
    constr.gridx = 1
    constr.weightx = 1.0
    panel.add(testClassNameField, constr)

    // Package name input
    constr.insets = insets(1)
    constr.gridy = gridy++
    constr.gridx = 0
    constr.weightx = 0.0
    panel.add(JLabel(SmlBundle.message("sml.studiobot.testGeneration.dialog.destinationPackage")), constr)
    constr.gridx = 1
    constr.weightx = 1.0
    val targetPackageName = inputPackage.qualifiedName
    // Prefilled with the source class's package; its history list comes from RECENTS_KEY, which
    // doOKAction adds to.
    destinationPackageField = PackageNameReferenceEditorCombo(
      targetPackageName, project, RECENTS_KEY, JavaBundle.message("dialog.create.class.package.chooser.title")
    )
    constr.fill = GridBagConstraints.HORIZONTAL
    val targetPackagePanel = JPanel(BorderLayout())
    targetPackagePanel.add(destinationPackageField, BorderLayout.CENTER)
    panel.add(targetPackagePanel, constr)

    // Focal methods to generate test scenarios for
    constr.insets = insets(6)
    constr.gridy = gridy++
    constr.gridx = 0
    constr.weightx = 0.0
    val membersLabel = JLabel(SmlBundle.message("sml.studiobot.testGeneration.dialog.generate"))
    membersLabel.setLabelFor(methodsTable)
    panel.add(membersLabel, constr)
    constr.gridx = 1
    constr.weightx = 1.0
    val showInheritSelectAllPanel = JPanel(BorderLayout())
    showInheritSelectAllPanel.add(showInheritedMethodsBox, BorderLayout.WEST)
    showInheritSelectAllPanel.add(selectAllMethodsBox, BorderLayout.EAST)
    panel.add(showInheritSelectAllPanel, constr)

    constr.insets = insets(1, 8)
    constr.gridy = gridy++
    constr.gridx = 0
    // REMAINDER spans both columns, and weighty 1.0 gives the table all spare vertical space.
    constr.gridwidth = GridBagConstraints.REMAINDER
    constr.fill = GridBagConstraints.BOTH
    constr.weighty = 1.0
    panel.add(ScrollPaneFactory.createScrollPane(methodsTable), constr)

    showInheritedMethodsBox.addActionListener { updateMethodsTable() }
    // Setting isSelected in code fires no ActionEvent, so the saved preference does not reload the
    // table here; the explicit call below loads it once.
    showInheritedMethodsBox.isSelected = properties.getBoolean(SHOW_INHERITED_MEMBERS_PROPERTY)

    selectAllMethodsBox.addActionListener { selectAllMethodsActionListener() }

    updateMethodsTable()

    return panel
  }

  private fun selectAllMethodsActionListener() {
    // Gives every method the check state of the select-all box, then pushes the list back so the
    // table repaints.
    targetMethods.forEach { it.isChecked = selectAllMethodsBox.isSelected }
    methodsTable.setMemberInfos(targetMethods)
  }

  /**
   * Left and right are fixed at 8; e.g. insets(1, 8) gives top 1, left 8, bottom 8, right 8.
   */
  private fun insets(top: Int, bottom: Int = 0): JBInsets {
    return JBUI.insets(top, 8, bottom, 8)
  }

  private fun suggestTestClassName(targetClass: PsiClass): String {
    val customSettings = JavaCodeStyleSettings.getInstance(targetClass.containingFile)
    val prefix = customSettings.TEST_NAME_PREFIX
    val suffix = customSettings.TEST_NAME_SUFFIX
    // e.g. an empty prefix, the suffix "Test" and class Foo give "FooTest".
    return prefix + targetClass.name + suffix
  }

  private fun updateMethodsTable() {
    // Blocks under a modal progress bar while the extraction runs inside a read action.
    targetMethods = runWithModalProgressBlocking(project, "Extracting inherited methods") {
      application.runReadAction(Computable { TestIntegrationUtils.extractClassMethods(inputClass, showInheritedMethodsBox.isSelected) })
    }

    // Reads the current selection before the table is replaced, so the user's checked methods stay
    // checked after inherited methods are toggled; on the first call the table is empty and
    // nothing is checked.
    val selectedMembers = methodsTable.selectedMemberInfos.map { it.member }
    targetMethods.forEach {
      it.isChecked = selectedMembers.contains(it.member)
    }

    methodsTable.setMemberInfos(targetMethods)
    // Cleared because the new list may contain unchecked entries.
    selectAllMethodsBox.isSelected = false
  }

  private val properties: PropertiesComponent
    get() = PropertiesComponent.getInstance(project)

  override fun doOKAction() {
    val recentsManager = RecentsManager.getInstance(project)
    // Recorded before validation, so even a rejected package name enters the history.
    recentsManager.registerRecentEntry(RECENTS_KEY, destinationPackageField.text)

    // Whichever button the user presses, the method returns and the dialog stays open.
    if (selectedMethods.isEmpty()) {
      Messages.showOkCancelDialog(
        project,
        SmlBundle.message("sml.studiobot.testGeneration.dialog.noTargetMethod"),
        CommonBundle.getErrorTitle(),
        CommonBundle.getOkButtonText(),
        CommonBundle.getCancelButtonText(),
        Messages.getErrorIcon(),
      )
      return
    }

    val destinationPackageName = destinationPackageField.text
    // Each Elvis return leaves the dialog open; the order matters because the directory step also
    // needs a valid name.
    destinationPsiPackage = verifyPackageNameField(destinationPackageName) ?: return
    destinationDirectoryProvider = selectDestinationDirectoryAndVerify(destinationPackageName) ?: return

    // The inherited-methods choice is saved only after every check has passed.
    properties.setValue(SHOW_INHERITED_MEMBERS_PROPERTY, showInheritedMethodsBox.isSelected)
    super.doOKAction()
  }

  /**
   * Walks the path one segment at a time, reusing existing children and creating missing ones in a
   * single write action; e.g. a root "app" with ["src","test","java"] yields app/src/test/java. A
   * failure is rethrown as a RuntimeException that names the segment.
   */
  private fun getOrCreateSubdirectory(parentDirectory: VirtualFile, subdirectoriesPath: Array<String>): VirtualFile {
    return application.runWriteAction(Computable<VirtualFile> {
      var currentDirectory = parentDirectory
      for (subDirectory in subdirectoriesPath) {
        // Check if the subdirectory exists
        currentDirectory = currentDirectory.findChild(subDirectory) ?: try {
          // If the subdirectory doesn't exist, create it
          currentDirectory.createChildDirectory(parentDirectory, subDirectory)
        } catch (e: Exception) {
          throw RuntimeException("Failed to create subdirectory $subDirectory. ${e.message}")
        }
      }
      currentDirectory
    })
  }

  private fun verifyPackageNameField(destinationPackageName: String): PsiPackage? {
    // Verify destination package name
    if (destinationPackageName.isEmpty()) {
      Messages.showOkCancelDialog(
        this.project,
        SmlBundle.message("sml.studiobot.testGeneration.dialog.emptyDestinationPackage"),
        CommonBundle.getErrorTitle(),
        CommonBundle.getContinueButtonText(),
        CommonBundle.getCancelButtonText(),
        Messages.getErrorIcon(),
      )
      return null
    }

    // e.g. "com.example." is rejected.
    if (destinationPackageName.endsWith(".")) {
      Messages.showOkCancelDialog(
        this.project,
        SmlBundle.message("sml.studiobot.testGeneration.dialog.invalidDestinationPackage", destinationPackageName),
        CommonBundle.getErrorTitle(),
        CommonBundle.getContinueButtonText(),
        CommonBundle.getCancelButtonText(),
        Messages.getErrorIcon(),
      )
      return null
    }

    return PsiPackageImpl(PsiManager.getInstance(this.project), destinationPackageName)
  }

  private fun selectDestinationDirectoryAndVerify(destinationPackageName: String): (() -> PsiDirectory)? {
    val destinationPackageWrapper = PackageWrapper(PsiManager.getInstance(project), destinationPackageName)

    // Verify target directory for destination package
    var selectedTestRoot = application.runReadAction(Computable<VirtualFile?> {
      // Test roots of the input module decide between the create-a-root path and choosing among
      // existing roots.
      val testRoots = CreateTestUtils.computeTestRoots(inputModule)
      if (testRoots.isEmpty()) {
        // If the module has no test root, prompt the user to create one first.
        if (Messages.showOkCancelDialog(
            project,
            SmlBundle.message("sml.studiobot.testGeneration.dialog.missingTestSourceDirectory"),
            "Info",
            SmlBundle.message("sml.studiobot.testGeneration.dialog.createTestSourceDirectoryButton"),
            CommonBundle.getCancelButtonText(),
            Messages.getInformationIcon(),
          ) == Messages.OK) {

          // Without a content root there is nowhere to create the test root, so the step aborts
          // and doOKAction returns.
          val closestContentRoot = getClosestContentRoot(project, inputClass, inputModule)
          if (closestContentRoot == null) {
            return@Computable null
          }

          // Try create new test root(a 'java' directory under 'test' directory)
          val testDirectory = if (closestContentRoot.name == "src") {
            getOrCreateSubdirectory(closestContentRoot, arrayOf("test", "java"))
          } else {
            getOrCreateSubdirectory(closestContentRoot, arrayOf("src", "test", "java"))
          }

          return@Computable testDirectory
        } else {
          return@Computable null
        }
      } else {
        // The default comes from where the package's existing directories sit among the test
        // roots, and chooseSourceRoot settles on the final root.
        val defaultDirectory = CreateTestUtils.chooseDefaultDirectory(this.project, inputModule, destinationPackageWrapper.directories, testRoots)
        return@Computable CommonMoveClassesOrPackagesUtil.chooseSourceRoot(destinationPackageWrapper, testRoots, defaultDirectory)
      }
    })

    // Null means the user declined, no content root was found or no root was chosen; doOKAction
    // then returns and the dialog stays open.
    if (selectedTestRoot == null) {
      return null
    }

    // The lambda captures the chosen root and the package wrapper, so the directory is created
    // only when destinationDirectory is read.
    return {
      WriteCommandAction.writeCommandAction(this.project)
        .withName(CodeInsightBundle.message("create.directory.command"))
        .compute<PsiDirectory, RuntimeException> {
          // Runs as one named write command, which makes creating the directory a single undoable
          // step.
          CommonJavaRefactoringUtil.createPackageDirectoryInSourceRoot(destinationPackageWrapper, selectedTestRoot!!)
        }
    }
  }

  companion object {
    private const val RECENTS_KEY = "TestGenerationDialog.RecentsKey"
    /**
     * Key for the inherited-methods preference, which createCenterPanel reads and a successful OK
     * writes.
     */
    private val SHOW_INHERITED_MEMBERS_PROPERTY: String = TestScenarioConfigDialog::class.java.name + ".includeInheritedMembers"
  }
}
