/*
 * Implements an editor action that asks the model for test scenarios of the methods in the class
 * around the caret, and turns them into JUnit test stubs. update calls isSupported on a background
 * thread to decide visibility. actionPerformed validates the context, shows the config dialog,
 * then launches an IO coroutine. That coroutine waits for indexing, resolves the destination class
 * and language, requests scenarios, parses them with parseTestScenarioRawResponse and renders
 * stubs with the top-level generator functions. It then either creates a new test file or merges
 * the stubs into the existing class. Every failure goes through displayErrorNotificationAndLog
 * into notificationsList, and hasErrorNotification reads that list so later steps stop after any
 * earlier error.
 */
package com.android.studio.ml.bot.testgeneration

import com.intellij.codeInsight.TestFrameworks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.roots.JavaProjectRootsUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testIntegration.TestFramework
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.psiUtil.parents
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.StudioTestScenarioEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.diff.BotSimpleDiffRequest
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.intellij.codeInsight.FileModificationService
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManagerEx
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.ide.actions.CreateFileAction
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.ide.fileTemplates.impl.FileTemplateManagerImpl
import com.intellij.ide.highlighter.JavaFileType
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiPackage
import com.intellij.psi.impl.source.codeStyle.ImportHelper
import com.intellij.psi.search.GlobalSearchScopesCore
import com.intellij.refactoring.util.RefactoringMessageUtil
import com.intellij.util.IncorrectOperationException
import com.intellij.util.application
import icons.SmlIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.asJava.findFacadeClass
import org.jetbrains.kotlin.asJava.toLightClass
import org.jetbrains.kotlin.idea.KotlinFileType
import org.jetbrains.kotlin.idea.base.util.reformat
import org.jetbrains.kotlin.idea.core.script.configuration.utils.getKtFile
import org.jetbrains.kotlin.idea.gradleCodeInsightCommon.KotlinGradleCodeInsightUtils
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.psiUtil.endOffset

/**
 * Matches every character that is not an ASCII letter, digit or space; the space is excluded so
 * words stay separated.
 */
private val ALPHANUMERIC_REGEX = "[^A-Za-z0-9 ]".toRegex()

/**
 * Each match becomes a space rather than being removed, so "returns null, empty" becomes "returns
 * null  empty" with two spaces, which snakeCaseTestSignature then turns into a double underscore.
 */
private fun removeNonAlphanumeric(text: String): String = ALPHANUMERIC_REGEX.replace(text, " ")

/**
 * Walks up the parents until it reaches a class or the file. When the caret is outside every
 * class, it falls back to the file's first top-level class, so the file must contain one;
 * isAvailableJava checks this before the action can run.
 */
@VisibleForTesting
fun getContainingClassJava(element: PsiElement): PsiClass {
  var e = element
  while (e !is PsiClass && e !is PsiFile) {
    e = e.parent!!
  }
  return (e as? PsiFile)?.children?.first { it is PsiClass } as? PsiClass ?: e as PsiClass
}

/**
 * Decides whether the Java path is offered. A caret at the very end of the file has no element at
 * its offset, so it retries one character back. Returns false when no TestFramework extension is
 * registered, the file has no directory, lies outside a Java source root or has no top-level
 * class, or when TestFrameworks already recognizes the containing class as a test class.
 */
internal fun isAvailableJava(editor: Editor, psiFile: PsiFile): Boolean {
  var element: PsiElement? = psiFile.findElementAt(editor.caretModel.offset)
  if (element == null && editor.caretModel.offset == psiFile.textLength) {
    element = psiFile.findElementAt(editor.caretModel.offset - 1)
  }
  // must have test framework for testing
  if (!TestFramework.EXTENSION_NAME.hasAnyExtensions()) return false

  return element != null &&
    psiFile.containingDirectory != null &&
    !JavaProjectRootsUtil.isOutsideJavaSourceRoot(psiFile) &&
    psiFile.children.any { it is PsiClass } &&
    TestFrameworks.detectFramework(getContainingClassJava(element)) == null
}

/**
 * Takes the nearest ancestor that is a class, an object or a top-level named declaration. Class
 * and object declarations are themselves KtNamedDeclaration, so any match passes the final check
 * and only a caret outside all of them fails.
 */
internal fun isAvailableKotlin(editor: Editor, psiFile: PsiFile): Boolean {
  val oldElement = psiFile.findElementAt(editor.caretModel.offset)
  val container: PsiElement? =
    oldElement?.parents?.firstOrNull {
      it is KtClassOrObject || it is KtNamedDeclaration && it.parent is KtFile
    }

  return container is KtNamedDeclaration
}

/**
 * Builds the (class, message) pair that getContainingClass returns: an empty message on success,
 * or null with errorMessage.
 */
internal fun getContainingClassOrObjectHelper(
  psiClass: PsiClass?,
  errorMessage: String,
): Pair<PsiClass?, String> {
  return Pair(psiClass, if (psiClass != null) "" else errorMessage)
}

/**
 * Turns spaces into underscores and lowercases the first character, e.g. "Empty list returns 0"
 * becomes "empty_list_returns_0"; an empty name is returned as is, which avoids indexing name[0].
 */
private fun snakeCaseTestSignature(unsanitizedName: String): String {
  val name = unsanitizedName.replace(" ", "_")
  return if (name.isNotEmpty()) name[0].lowercase() + name.substring(1) else name
}

/**
 * Renders an Android or screenshot test stub with the underscored name; the description becomes a
 * line comment in the body, and trimIndent strips the template's common leading margin.
 */
internal fun ktAndroidTestSignatureGenerator(name: String, description: String): String {
  val cleanName = removeNonAlphanumeric(name)
  return """
       @Test
       fun ${snakeCaseTestSignature(cleanName)}() {
         // $description
         // TODO implement test
       }
  """
    .trimIndent()
}

/**
 * Renders a unit-test stub whose cleaned name keeps its spaces inside backticks, e.g. fun `Empty
 * list returns 0`(); the underscore conversion is not applied here.
 */
internal fun ktUnitTestSignatureGenerator(name: String, description: String): String {
  return """
       @Test
       fun `${removeNonAlphanumeric(name)}`() {
         // $description
         // TODO implement test
       }
  """
    .trimIndent()
}

internal fun javaTestSignatureGenerator(name: String, description: String): String {
  val cleanName = removeNonAlphanumeric(name)
  return """
       @Test
       public void ${snakeCaseTestSignature(cleanName)}() {
         // $description
         // TODO implement test
       }
  """
    .trimIndent()
}

/**
 * "Generate Tests" action handler for Java and Kotlin.
 *
 * The implementation finds the Java/Kotlin class containing the caret, and asks the users to
 * select the methods from the class to be tested. The model responds with test scenarios for each
 * of the selected methods, which are turned into test method signatures carrying the scenario
 * descriptions.
 *
 * If no test class is found in the destination, a new test file is created. Otherwise the test
 * signatures are inserted into the existing test class.
 */
@Suppress("UnstableApiUsage")
class JvmTestScenarioGenerator : AnAction, DumbAware {

  /**
   * Replaced through the testing constructor; showNotification always shows notifications through
   * this manager.
   */
  private var notificationManager = NotificationsManager.getNotificationsManager()
  /**
   * Every notification shown during the current run; it is cleared at the start of actionPerformed
   * and scanned by hasErrorNotification.
   */
  @VisibleForTesting val notificationsList = ArrayList<Notification>()

  @VisibleForTesting var testSignatures = ""

  internal val studioBot: StudioBot = service()
  /**
   * Null with the default constructor. Besides choosing which DumbService is queried, a null value
   * is also what lets checkDestinationFileExists run its class-creation check.
   */
  private var dumbService: DumbService? = null
  /**
   * When set, actionPerformed uses it instead of building a dialog and stops right after the stubs
   * are rendered, without writing any file.
   */
  private var injectedConfigDialog: TestScenarioConfigDialog? = null
  private var logger = Logger.getInstance(JvmTestScenarioGenerator::class.java)

  /**
   * Assigned only after the dialog is accepted with at least one method selected; reading it
   * before that throws UninitializedPropertyAccessException.
   */
  @VisibleForTesting
  lateinit var actionJob: Job

  @Suppress("unused")
  constructor()

  /**
   * Testing constructor that swaps in the dialog, dumb service, logger and notifications manager
   * used by the rest of the class.
   */
  @VisibleForTesting
  constructor(
    injectedConfigDialog: TestScenarioConfigDialog,
    dumbService: DumbService,
    injectedLogger: Logger,
    injectedNotificationsManager: NotificationsManager,
  ) : this() {
    this.injectedConfigDialog = injectedConfigDialog
    this.dumbService = dumbService
    logger = injectedLogger
    notificationManager = injectedNotificationsManager
  }

  /**
   * update calls isSupported, which runs read actions and PSI lookups, so it is asked to run off
   * the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Visibility depends only on isSupported; the icon is left out for the editor popup and the
   * floating toolbar places.
   */
  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    presentation.isEnabledAndVisible = isSupported(e)
    presentation.text = SmlBundle.message("action.sml.studiobot.testGeneration.text")

    if (e.place == "EditorPopup" || e.place.contains("EditorFloatingToolbar")) {
      // No icon for the editor popup and the floating toolbar.
    } else {
      presentation.icon = SmlIcons.Logo
    }
  }

  /**
   * Checks the context synchronously in a fixed order: context permission, editor, language, PSI
   * file, module, caret, element, containing class and package. It returns with a notification at
   * the first missing piece. Background work starts only after the dialog is accepted with at
   * least one method selected.
   */
  override fun actionPerformed(e: AnActionEvent) {
    // Clear the notifications left from a previous run of this action.
    clearNotifications()
    // Resetting here keeps text from an earlier run from leaking into this one if this run stops
    // early.
    testSignatures = ""

    val project = e.project ?: throw AssertionError("Must have a valid project")

    if (!studioBot.isContextAllowed(project)) {
      return displayErrorNotificationAndLogUnit(
        project,
        "You must enable \"Use context from your projects to improve responses\" to use this feature",
      )
    }

    // Only an EditorImpl is accepted; any other editor type is reported as no editor.
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl
    if (editor == null) {
      return displayErrorNotificationAndLogUnit(
        project,
        "Editor must not be null",
      )
    }

    // This case is already filtered out in the action's update method, but we are doing this
    // additional check here for safety.
    val targetFileLanguage =
      getLanguage(editor)
        ?: return displayErrorNotificationAndLogUnit(
          project,
          "Language must not be null",
        )

    val targetPsiFile =
      e.getData(CommonDataKeys.PSI_FILE)
        ?: return displayErrorNotificationAndLogUnit(
          project,
          "Must select a file with PSI tree",
        )

    // The module is handed to the dialog; a file with no module stops the action here.
    val targetModule =
      ModuleUtilCore.findModuleForFile(targetPsiFile)
        ?: return displayErrorNotificationAndLogUnit(
          project,
          "Module not found for ${targetPsiFile.virtualFile!!.path}",
        )

    val currentCaret =
      e.getData(CommonDataKeys.CARET)
        ?: return displayErrorNotificationAndLogUnit(
          project,
          "Cannot get current caret offset",
        )
    val selectedPsiElement =
      targetPsiFile.findElementAt(currentCaret.offset)
        ?: return displayErrorNotificationAndLogUnit(
          project,
          "Must select valid PSI element",
        )

    // Find the class containing the selected element.
    val (containingClass, errorMessage) = getContainingClass(selectedPsiElement, targetFileLanguage)
    // For Java the message is always empty; for Kotlin it explains why no light class or facade
    // class was found.
    if (containingClass == null) {
      return displayErrorNotificationAndLogUnit(project, errorMessage)
    }

    // The package of the source file's directory is passed to the dialog.
    val targetPackage =
      JavaDirectoryService.getInstance().getPackage(targetPsiFile.containingDirectory)
        ?: return displayErrorNotificationAndLogUnit(
          project,
          "Package containing selected code must not be null",
        )

    val testConfigDialog =
      injectedConfigDialog
        ?: TestScenarioConfigDialog(project, containingClass, targetPackage, targetModule)
    if (!testConfigDialog.showAndGet()) {
      return
    }
    if (testConfigDialog.selectedMethods.isEmpty()) {
      // Exit if none of the methods are selected.
      return
    }
    val testClassName = testConfigDialog.testClassName
    val destinationPsiPackage = testConfigDialog.destinationPsiPackage
    // The coroutine scope is built from this editor's disposable, tying the background job to the
    // editor.
    val disposable = editor.disposable

    // Everything below runs on Dispatchers.IO; PSI access is wrapped in read or write actions, and
    // UI steps switch to Dispatchers.EDT.
    actionJob =
      disposable
        .createCoroutineScope()
        .launch(Dispatchers.IO) {
          // Blocks this IO thread until indexing ends, because the class searches that follow rely
          // on indexes.
          waitForIndexToFinish(project)
          // Find out if the class already exist, and if we have write access to
          // destinationClassName
          val destinationFileDirectory = testConfigDialog.destinationDirectory
          // null stops the run, true means a class with that name exists and the user chose to
          // continue, and false means no such class was reported.
          val testClassExists =
            checkDestinationFileExists(project, destinationFileDirectory, testClassName) ?: return@launch

          // A null class means no class with that short name sits directly in the destination
          // directory; the test language then follows the source file.
          val (testPsiClass, testFileLanguage) =
            getDestinationPsiClassAndLanguage(
              project,
              destinationPsiPackage,
              destinationFileDirectory,
              testClassName,
              targetFileLanguage,
            ) ?: return@launch

          // A null class has no file, so checkExclusionStatus treats it as allowed; the
          // destination directory itself is checked later, before a new file is created.
          if (!checkExclusionStatus(project, testPsiClass?.containingFile?.virtualFile)) {
            val path = testPsiClass?.containingFile?.virtualFile?.path ?: "Target test class"
            displayErrorNotificationAndLogUnit(
              project,
              "$path is excluded from AI features.",
            )
            return@launch
          }

          // Ask the model for test scenarios.
          val (testScenarioPrompt, testScenarioResult) =
            withBackgroundProgress(
              project,
              SmlBundle.message("sml.studiobot.ask.transform.progress.message"),
              true,
            ) {
              // Runs under a cancellable background progress indicator; a null prompt returned
              // from here ends the run without a further notification.
              requestTestScenarios(
                project,
                containingClass,
                targetFileLanguage,
                testFileLanguage,
                destinationFileDirectory,
                testConfigDialog,
                testClassExists,
                testClassName,
              )
            }
          // Stops on any error notification shown through this instance so far, including any
          // raised while the request ran.
          if (hasErrorNotification() || testScenarioPrompt == null) {
            return@launch
          }
          // An empty list of chunks is an error here, unlike a non-empty response without valid
          // scenarios, which is handled after parsing.
          if (testScenarioResult.isEmpty()) {
            return@launch displayErrorNotificationAndLogUnit(
              project,
              "Model generated empty response",
            )
          }

          // Verify that the destination directory only contain one test type
          val detectedTestTypes = getTestTypes(destinationFileDirectory)

          // Zero detected types defaults to UNIT_TEST, exactly one is used as is, and two or more
          // abort the run because the stub style cannot be chosen.
          val testType =
            when (detectedTestTypes.size) {
              0 -> TestScenarioPromptBuilder.TestType.UNIT_TEST
              1 -> detectedTestTypes.first()
              else ->
                return@launch displayErrorNotificationAndLogUnit(
                  project,
                  "Found ${detectedTestTypes.size} test types, this is invalid for test scenario generation",
                )
            }
          // Parse the raw text returned by the model and convert it to test method signatures
          // with the generated test scenario embedded.
          val (processedResponse, misformattedResponseCount, totalTestScenariosCount) =
            parseTestScenarioRawResponse(testScenarioResult)
          // Zero valid scenarios, even when misformatted lines were counted, hands the prompt to
          // displayPromptOnEdt instead of producing any stubs.
          if (totalTestScenariosCount == 0) {
            // Model failed to generate any valid responses
            withContext(Dispatchers.EDT) {
              displayPromptOnEdt(this@JvmTestScenarioGenerator, project, testScenarioPrompt)
            }
            return@launch
          }
          // A null result means the language has no generator; the notification was already shown.
          testSignatures =
            createTestSignaturePsi(project, testFileLanguage, processedResponse, testType)
              ?: return@launch

          // Do not add the test signatures when running with an injected test dialog.
          if (injectedConfigDialog != null) {
            // With an injected dialog the job is cancelled here, and testSignatures keeps the
            // rendered text.
            actionJob.cancel()
            return@launch
          }

          // The new-file path needs both no existing class and a destination directory that is not
          // excluded from AI features. An excluded directory with no class falls to the else
          // branch and is reported there as "Test class not found.".
          if (
            testPsiClass == null &&
              checkExclusionStatus(project, destinationFileDirectory.virtualFile)
          ) {
            // If no test class is found in the destination, create a new file.
            withContext(Dispatchers.EDT) {
              createTestFile(
                project,
                destinationFileDirectory,
                testClassName,
                testFileLanguage,
                testSignatures,
                destinationPsiPackage,
              )
            }

            // Records the misformatted and total scenario counts with the NEW_FILE generation
            // type.
            MetricsReporter.getInstance()
              .logTestScenarioEvent(
                StudioTestScenarioEvent.TestScenarioResult(
                  misformattedResponseCount,
                  StudioTestScenarioEvent.GenerationType.NEW_FILE,
                  totalTestScenariosCount,
                  0,
                )
              )
          } else {
            // Reached when the class exists, or when it is missing but the directory is excluded;
            // only the second case stops here.
            if (testPsiClass == null) {
              return@launch displayErrorNotificationAndLogUnit(
                project,
                "Test class not found.",
              )
            }
            // Otherwise, use the codeMerger to insert the test method signatures into the
            // destinationClass.
            var codeMerger: JvmCodeMerger? = null
            // The nullable merger and this lateinit are assigned inside the read action. If either
            // lookup fails, its assignment is skipped, and the hasErrorNotification check below
            // returns before either one is read.
            lateinit var testPsiFile: PsiFile
            // The merger lookup, the file access and the import check all read PSI, so they share
            // one read action.
            application.runReadAction(
              Runnable {
                codeMerger =
                  JvmCodeMerger.getInstance()
                    ?: return@Runnable displayErrorNotificationAndLogUnit(
                      project,
                      "JVM code merger is not available",
                    )

                testPsiFile =
                  testPsiClass.containingFile
                    ?: return@Runnable displayErrorNotificationAndLogUnit(
                      project,
                      "Test file not found.",
                    )

                // Qualifies @Test only when the existing file lacks a matching import, so the
                // merged stubs resolve without touching the import list.
                testSignatures =
                  importTestAnnotationIfNeeded(project, testFileLanguage, testPsiFile, testSignatures)
              }
            )

            if (hasErrorNotification()) {
              return@launch
            }

            withContext(Dispatchers.EDT) {
              insertTestCodeOnEdt(
                project,
                testPsiFile,
                testPsiClass,
                codeMerger,
                misformattedResponseCount,
                totalTestScenariosCount,
              )
            }
          }
        }
  }

  /**
   * Prefers the injected service. waitForSmartMode blocks the calling thread, and actionPerformed
   * calls it only from the IO coroutine.
   */
  private fun waitForIndexToFinish(project: Project) {
    val dumbService = (dumbService ?: DumbService.getInstance(project))
    // Wait until indexing has finished.
    dumbService.waitForSmartMode()
  }

  /**
   * Asks RefactoringMessageUtil.checkCanCreateClass for a reason the class cannot be created in
   * the directory, and returns false when there is none. With a message, the user is asked on the
   * EDT, and only a result of 0 continues, returning true. An IncorrectOperationException shows an
   * error and returns null.
   */
  private suspend fun checkDestinationFileExists(
    project: Project,
    destinationFileDirectory: PsiDirectory,
    testClassName: String,
  ): Boolean? {
    waitForIndexToFinish(project)
    val testClassExistsMessage: String? =
      try {
        application.runReadAction(
          Computable {
            // With an injected DumbService the check is skipped and the message is null, so the
            // function returns false.
            if (dumbService == null) {
              // get error message from Intellij indicating the test already exist, or
              // the user does not have permission to write to the file without saving
              return@Computable RefactoringMessageUtil.checkCanCreateClass(
                destinationFileDirectory,
                testClassName,
              )
            }
            return@Computable null
          }
        )
      } catch (e: IncorrectOperationException) {
        return displayErrorNotificationAndLog(
          project,
          "Cannot create class $testClassName in ${destinationFileDirectory.virtualFile.path}",
        )
      }

    if (testClassExistsMessage != null) {
      val result =
        withContext(Dispatchers.EDT) { showDestinationErrorOnEdt(project, testClassExistsMessage) }
      return if (result != 0) null else true
    }
    return false // file does not exist
  }

  /**
   * Display a diff view between [originalFile] and [modifiedFileContent].
   *
   * @param acceptAllCallback Callback being invoked when update is accepted.
   */
  internal fun showDiff(
    project: Project,
    originalFile: PsiFile,
    modifiedFileContent: String,
    acceptAllCallback: () -> Unit,
  ) {
    // originalFile must be backed by a virtual file. The left side shows that file's content and
    // the right side the proposed text.
    val diffFactory = DiffContentFactory.getInstance()

    val originalContent = diffFactory.create(project, originalFile.virtualFile!!)
    val modifiedContent = diffFactory.create(project, modifiedFileContent)

    val diffRequest =
      BotSimpleDiffRequest(
        "Review Code Changes",
        originalContent,
        modifiedContent,
        "${originalFile.name} (Original)",
        "${originalFile.name} (Proposed)",
      )

    // Create the diff chain using SimpleDiffRequestChain
    val diffChain = SimpleDiffRequestChain(diffRequest).apply {
      // Add a user data key to indicate that the new toolbar should be used
      putUserData(DiffUserDataKeysEx.DIFF_NEW_TOOLBAR, true)
      // Keep the notification shown when the contents are equal.
      putUserData(DiffUserDataKeysEx.DISABLE_CONTENTS_EQUALS_NOTIFICATION, false)
      // Accepting all changes runs acceptAllCallback; the action is never disabled by a condition.
      val actionGroups = listOf(
          DefaultActionGroup(
            listOf(MetricLoggingAcceptAllChangesAction(acceptAllCallback, AlwaysFalse))
          )
        )
      putUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS, actionGroups)
    }

    // showDiffBuiltin opens the IDE's built-in diff viewer with the chain, including its
    // accept-all action.
    val diffManager = DiffManagerEx.getInstance()
    diffManager.showDiffBuiltin(project, diffChain, DiffDialogHints.DEFAULT)
  }

  /**
   * Runs every prompt builder's getTargetTestType against the directory inside one read action,
   * drops nulls and ignores the error messages. The set collapses duplicates, so its size counts
   * distinct test types.
   */
  private fun getTestTypes(
    destinationDirectory: PsiDirectory
  ): Set<TestScenarioPromptBuilder.TestType> {
    return application.runReadAction(
      Computable {
        TestScenarioPromptBuilder.allBuilders()
          .mapNotNull {
            val (testType, errorMessage) =
              it.getTargetTestType(destinationDirectory)
            testType
          }
          .toSet<TestScenarioPromptBuilder.TestType>()
      }
    )
  }

  private fun importTestAnnotationIfNeeded(
    project: Project,
    testFileLanguage: MimeType,
    testPsiFile: PsiFile,
    testSignatures: String,
  ): String {
    // Use the fully qualified test annotation when it is not imported in the test file.
    val importExists =
      when {
        // ImportHelper needs a PsiJavaFile, so a Java MIME type is taken to mean the file casts to
        // one.
        isJava(testFileLanguage) ->
          ImportHelper.isAlreadyImported(testPsiFile as PsiJavaFile, TEST_ANNOTATION_STRING)
        // An import matches when its name is a prefix of org.junit.Test, so both import
        // org.junit.Test and the star import org.junit.* (name org.junit) count; a missing KtFile
        // or import list counts as not imported.
        isKotlin(testFileLanguage) -> {
          project.getKtFile(testPsiFile.virtualFile)?.importList?.imports?.any { importedFileName
            ->
            importedFileName.importedFqName?.let {
              FqName(TEST_ANNOTATION_STRING).startsWith(it)
            } ?: false
          } ?: false
        }
        else -> {
          displayErrorNotificationAndLogUnit(
            project,
            "Language not supported",
          )
          return ""
        }
      }

    if (!importExists) {
      // Plain text replacement, e.g. "@Test\nfun x()" becomes "@org.junit.Test\nfun x()".
      return testSignatures.replace("@Test", "@${TEST_ANNOTATION_STRING}")
    }
    return testSignatures
  }

  /**
   * Get the Java PsiClass and test file language based on the provided values. (1) If
   * `destinationClassName` exists in `destinationPsiPackage` and `destinationDirectory`, returns
   * `(containingClass, containingClass.language)` (2) If `destinationClassName` does not exist,
   * returns `(null, currentContextLanguage)`. (3) If the language is not supported, show error
   * notification and return null
   */
  private suspend fun getDestinationPsiClassAndLanguage(
    project: Project,
    destinationPsiPackage: PsiPackage,
    destinationFileDirectory: PsiDirectory,
    testClassName: String,
    targetFileLanguage: MimeType,
  ): Pair<PsiClass?, MimeType>? {
    // Looking up the test class prepares it for writing, which is done on the EDT.
    val destinationPsiClass =
      withContext(Dispatchers.EDT) {
        // findTestClass opens its own write action as well; nesting it inside this one on the EDT
        // is permitted by the platform.
        application.runWriteAction(
          Computable {
            findTestClass(project, destinationFileDirectory, testClassName, destinationPsiPackage)
          }
        )
      }

    val testFileLanguage =
      if (destinationPsiClass == null) {
        targetFileLanguage
      } else {
        // A null language from getTestFileLanguage shows LANGUAGE_NOT_SUPPORTED and makes this
        // function return null, which ends the run.
        val language = withContext(Dispatchers.EDT) { getTestFileLanguage(destinationPsiClass) }
        language
          ?: return displayErrorNotificationAndLog(
            project,
            LANGUAGE_NOT_SUPPORTED,
          )
      }

    return destinationPsiClass to testFileLanguage
  }

  /**
   * Expires the previous run's notifications in the UI and forgets them, so hasErrorNotification
   * reflects only the current run.
   */
  private fun clearNotifications() {
    notificationsList.forEach { it.expire() }
    notificationsList.clear()
  }

  /**
   * Each notification is recorded before it is shown; this list is the only thing
   * hasErrorNotification consults.
   */
  private fun showNotification(notification: Notification, project: Project) {
    notificationsList.add(notification)
    notificationManager.showNotification(notification, project)
  }

  /**
   * Unit-returning wrapper, so functions that return Unit can write return
   * displayErrorNotificationAndLogUnit(...).
   */
  internal fun displayErrorNotificationAndLogUnit(
    project: Project,
    content: String,
    loggIssue: Boolean = true,
    title: String = SmlBundle.message("sml.studiobot.testGeneration.notification.title"),
    additionalLogContent: String = "",
  ) {
    displayErrorNotificationAndLog<Unit>(project, content, loggIssue, title, additionalLogContent)
  }

  /**
   * Shows an error notification, logs it at debug level when loggIssue is true, and always returns
   * null typed as T. Any function with a nullable result can therefore return its result directly.
   * additionalLogContent is added only to the log text, on a new line.
   */
  internal fun <T> displayErrorNotificationAndLog(
    project: Project,
    content: String,
    loggIssue: Boolean = true,
    title: String = SmlBundle.message("sml.studiobot.testGeneration.notification.title"),
    additionalLogContent: String = "",
  ): T? {
    showNotification(
      Notification(NOTIFICATION_GROUP_ID, title, content, NotificationType.ERROR),
      project,
    )
    val fullErrorMessage =
      content +
        if (additionalLogContent.isNotEmpty()) "\nAdditional content: $additionalLogContent" else ""

    if (loggIssue) {
      logger.debug(fullErrorMessage)
    }
    return null
  }

  // Perform preliminary check to see if the test generation action is supported on the current
  // context.
  private fun isSupported(e: AnActionEvent): Boolean {
    // The flag and availability checks come first; indexing state follows, because the later
    // checks read PSI and run the test-type builders.
    val project = e.project ?: return false
    if (!StudioBotFlags.instance.isTestScenarioGenerationEnabled() || !studioBot.isAvailable()) {
      return false
    }

    // Prefers the injected service; the action is hidden while indexing is in progress.
    val isDumb = dumbService?.isDumb ?: DumbService.isDumb(project)
    if (isDumb) {
      return false
    }

    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return false
    val psiFile = e.getData(CommonDataKeys.PSI_FILE) ?: return false
    // Generated sources are excluded; the PSI file must have a virtual file at this point.
    if (GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(psiFile.virtualFile!!, project)) {
      return false
    }
    // Not supported when a test type is detected for the directory of the current file.
    val detectedTestTypes = getTestTypes(psiFile.containingDirectory!!)
    if (detectedTestTypes.isNotEmpty()) {
      return false
    }

    // The current file must not be excluded from AI features.
    if (!checkExclusionStatus(project, psiFile.virtualFile)) {
      return false
    }

    // This is the build script and thus cannot have any unit tests.
    val module = ModuleUtilCore.findModuleForFile(psiFile) ?: return false
    if (KotlinGradleCodeInsightUtils.getBuildScriptPsiFile(module) == psiFile) {
      return false
    }
    // Only Java and Kotlin go on to the caret-position checks; any other language hides the
    // action.
    val targetFileLanguage = getLanguage(editor) ?: return false
    return when {
      isJava(targetFileLanguage) -> isAvailableJava(editor, psiFile)
      isKotlin(targetFileLanguage) -> isAvailableKotlin(editor, psiFile)
      else -> false
    }
  }

  /**
   * Searches only directly inside destinationDirectory, since the scope is not recursive, and
   * returns the first class with the short name if it can be prepared for writing. A refusal posts
   * an error and yields null, as does a null package. An IllegalStateException is logged at debug
   * level and also yields null, which callers treat as no existing class.
   */
  private fun findTestClass(
    project: Project,
    destinationDirectory: PsiDirectory,
    destinationClassName: String,
    destinationPackage: PsiPackage?,
  ): PsiClass? {
    var destinationPsiClass: PsiClass? = null

    application.runWriteAction(
      Runnable {
        if (destinationPackage != null) {
          val scope = GlobalSearchScopesCore.directoryScope(destinationDirectory, false)
          try {
            val classes = destinationPackage.findClassByShortName(destinationClassName, scope)
            if (classes.isNotEmpty()) {
              if (FileModificationService.getInstance().preparePsiElementForWrite(classes.first())) {
                destinationPsiClass = classes.firstOrNull()
              } else {
                return@Runnable displayErrorNotificationAndLogUnit(
                  project,
                  "Cannot write to class $destinationClassName",
                )
              }
            }
          } catch (e: IllegalStateException) {
            logger.debug(e)
            return@Runnable
          }
        }
      }
    )
    return destinationPsiClass
  }

  /**
   * Builds formatted file text for the language and places it in a clone of the IDE's internal
   * class template, leaving the shared template untouched. It creates the file through MkDirs and
   * FileTemplateUtil, then opens it with the caret at the last character of the created element.
   * Returns the created file, or null after an error notification.
   */
  @VisibleForTesting
  fun createTestFile(
    project: Project,
    destinationDirectory: PsiDirectory,
    testClassName: String,
    testFileLanguage: MimeType,
    testSignatureString: String,
    destinationPsiPackage: PsiPackage,
  ): PsiElement? {
    val destinationPackageName = destinationPsiPackage.qualifiedName
    val (testClassFileName, fileTemplateBuilder, testPsiFile) =
      if (isKotlin(testFileLanguage)) {
        Triple(
          "$testClassName.${KotlinFileType.INSTANCE.defaultExtension}",
          "Kotlin Class",
          createFormattedKtTestPsiFile(
            project,
            testClassName,
            testSignatureString,
            TEST_ANNOTATION_STRING,
            destinationPackageName,
          ),
        )
      } else if (isJava(testFileLanguage)) {
        Triple(
          "$testClassName.${JavaFileType.INSTANCE.defaultExtension}",
          "Class",
          createFormattedJavaTestPsiFile(
            project,
            testClassName,
            testSignatureString,
            TEST_ANNOTATION_STRING,
            destinationPackageName,
          ),
        )
      } else {
        return displayErrorNotificationAndLog(
          project,
          "${displayName(testFileLanguage)} is not supported",
        )
      }

    val fileTemplateProperties = FileTemplateManager.getInstance(project).defaultProperties
    // FILE_NAME is the only property set on top of the defaults, e.g. "FooTest.kt" for a Kotlin
    // class named FooTest.
    fileTemplateProperties.put("FILE_NAME", testClassFileName)

    val fileTemplateManager = FileTemplateManagerImpl.getInstanceImpl(project)

    val fileTemplate = fileTemplateManager.getInternalTemplate(fileTemplateBuilder).clone()
    fileTemplate.text = testPsiFile.text

    val destinationPsiClass =
      application.runWriteAction(
        Computable<PsiElement?> {
          // MkDirs supplies the directory and the final name that createFromTemplate uses.
          val mkdirs = WriteAction.compute<CreateFileAction.MkDirs, Throwable> {
            CreateFileAction.MkDirs(testClassFileName, destinationDirectory)
          }
          // Any exception from template creation becomes a notification and a null result, so the
          // editor is not opened.
          try {
            return@Computable FileTemplateUtil.createFromTemplate(
              fileTemplate,
              mkdirs.newName,
              fileTemplateProperties,
              mkdirs.directory,
            )
          } catch (e: Exception) {
            return@Computable displayErrorNotificationAndLog(
              project,
              "Failed to create new class",
            )
          }
        }
      )

    if (destinationPsiClass == null) {
      return null
    }

    // endOffset - 1 is the last character of the created element, placing the caret at its closing
    // brace.
    FileEditorManager.getInstance(project)
      .openTextEditor(
        OpenFileDescriptor(
          project,
          destinationPsiClass.containingFile!!.virtualFile!!,
          destinationPsiClass.endOffset - 1,
        ),
        true,
      )
    return destinationPsiClass.containingFile
  }

  /**
   * Wraps the stubs in a package line, an org.junit.Test import and a public class, parses the
   * text into an in-memory Java file and reformats it inside a write command. The interpolated
   * stub lines start at column zero, so trimIndent leaves the template's own indentation in place,
   * and reformat is what evens it out.
   */
  private fun createFormattedJavaTestPsiFile(
    project: Project,
    testClassName: String,
    testSignatureString: String,
    testAnnotationString: String,
    testPackageString: String,
  ): PsiElement {
    return WriteCommandAction.runWriteCommandAction(
      project,
      Computable<PsiElement> {
        val testFileText =
          """
          package $testPackageString;

          import $testAnnotationString;

          public class $testClassName {
          $testSignatureString
          }
        """
            .trimIndent()
        val javaTestPsiFile =
          PsiFileFactory.getInstance(project)
            .createFileFromText(testClassName, JavaFileType.INSTANCE, testFileText)
        javaTestPsiFile.reformat()
        javaTestPsiFile
      },
    )
  }

  /**
   * Kotlin counterpart of createFormattedJavaTestPsiFile, with no semicolons or public modifier,
   * parsed by KtPsiFactory and reformatted the same way.
   */
  private fun createFormattedKtTestPsiFile(
    project: Project,
    testClassName: String,
    testSignatureString: String,
    testAnnotationString: String,
    testPackageString: String,
  ): PsiElement {
    return WriteCommandAction.runWriteCommandAction(
      project,
      Computable<PsiElement> {
        val testFileText =
          """
          package $testPackageString

          import $testAnnotationString

          class $testClassName {
          $testSignatureString
          }
        """
            .trimIndent()
        val ktTestPsiFile =
          KtPsiFactory(project).createFile(testFileText)
        ktTestPsiFile.reformat()
        ktTestPsiFile
      },
    )
  }

  private fun checkExclusionStatus(project: Project, file: VirtualFile?): Boolean {
    // Returns true when there is no file or the file is not excluded from AI features.
    return file == null || !studioBot.aiExcludeService(project).isFileExcluded(file)
  }

  /**
   * Dispatches on language: Java always yields a class with an empty message, Kotlin may yield
   * null with a reason, and any other language yields null.
   */
  private fun getContainingClass(element: PsiElement, language: MimeType): Pair<PsiClass?, String> {
    return when {
      isJava(language) -> {
        getContainingClassJava(element) to ""
      }
      isKotlin(language) -> {
        getContainingClassKotlin(element)
      }
      else -> {
        null to "We only support Java and Kotlin, $language is not supported"
      }
    }
  }

  /**
   * Walks up to the nearest class or object, or to the file when the caret is in top-level code.
   * Top-level code maps to the file's facade class, and a class or object declaration maps to its
   * light class. Any other kind gets no light class and returns the failure message.
   */
  private fun getContainingClassKotlin(element: PsiElement): Pair<PsiClass?, String> {
    var currentElement: PsiElement = element
    while (currentElement !is KtClassOrObject && currentElement !is KtFile) {
      currentElement = currentElement.parent!!
    }
    if (currentElement is KtFile) {
      // If currentElement is a KtFile (top-level functions and properties in Kotlin),
      // return its facade class
      return getContainingClassOrObjectHelper(
        currentElement.findFacadeClass(),
        "Failed to find facade class of current file",
      )
    }
    // The currentElement is classOrObject
    val lightClass =
      when (currentElement) {
        is KtClass -> currentElement.toLightClass()
        is KtObjectDeclaration -> currentElement.toLightClass()
        else -> null
      }
    return getContainingClassOrObjectHelper(
      lightClass,
      "Failed to get light class for ${(currentElement as KtClassOrObject).name}",
    )
  }

  /**
   * True once any ERROR notification has been shown since the last clearNotifications.
   */
  internal fun hasErrorNotification(): Boolean =
    notificationsList.any { it.type == NotificationType.ERROR }

  /**
   * Picks a generator by language and test type: Kotlin unit tests get backtick names, Kotlin
   * Android and screenshot tests get underscore names, and Java always gets underscore names. It
   * then appends, for each method, a blank line and a "// signature" comment, followed by one stub
   * per scenario, each preceded by a blank line.
   */
  private fun createTestSignaturePsi(
    project: Project,
    testFileLanguage: MimeType,
    processedResponse: Map<String, MutableList<Pair<String, String>>>,
    testType: TestScenarioPromptBuilder.TestType,
  ): String? {
    val testSignatureGenerator =
      when {
        isKotlin(testFileLanguage) ->
          when (testType) {
            TestScenarioPromptBuilder.TestType.UNIT_TEST -> ::ktUnitTestSignatureGenerator
            TestScenarioPromptBuilder.TestType.ANDROID_TEST,
            TestScenarioPromptBuilder.TestType.SCREENSHOT_TEST -> ::ktAndroidTestSignatureGenerator
          }
        isJava(testFileLanguage) -> ::javaTestSignatureGenerator
        else ->
          return displayErrorNotificationAndLog(
            project,
            "${displayName(testFileLanguage)} is not supported",
          )
      }

    val testSignatureString = StringBuilder()
    // Summaries are counted across all methods, not per method, because every stub lands in one
    // class. The first "Empty list" stays as is, the second becomes "Empty list 2" and the third
    // "Empty list 3".
    val duplicateScenarioMap = HashMap<String, Int>()
    for ((targetMethodSignature, scenarios) in processedResponse) {
      testSignatureString.append('\n')
      testSignatureString.append("  // $targetMethodSignature").append('\n')
      scenarios.forEach { (summary, fullDescription) ->
        var nonDuplicateSummary = summary
        // Capture the case where the test scenario summary is duplicate, but full description
        // is different.
        if (duplicateScenarioMap.containsKey(summary)) {
          duplicateScenarioMap[summary] = (duplicateScenarioMap[summary] ?: 1) + 1
          nonDuplicateSummary = nonDuplicateSummary.plus(" ${duplicateScenarioMap[summary]}")
        } else {
          duplicateScenarioMap[summary] = 1
        }
        testSignatureString.append('\n')
        testSignatureString
          .append(testSignatureGenerator(nonDuplicateSummary, fullDescription))
          .append('\n')
      }
    }
    return testSignatureString.toString()
  }

  /**
   * Parse the model's raw response into a structured ParsedRawResponse. To avoid propagating the
   * representation through our code, we will destructure the ParsedRawResponse as follows:
   *
   * @result A [Map] that maps each method signature to a list of scenario descriptions (string
   *   pairs). Each pair consists of a short summary as the first entry and a full description as
   *   the second entry.
   * @misformattedResponseCount number of individual messages within `rawResponse` that cannot be
   *   parsed.
   * @validTestScenariosCount number of individual messages within `rawResponse` that are valid
   *   test scenarios.
   */
  private fun parseTestScenarioRawResponse(rawResponse: List<String>): ParsedRawResponse {
    val result = HashMap<String, MutableList<Pair<String, String>>>()
    var targetMethodName = ""
    var misformattedResponseCount = 0
    var validTestScenariosCount = 0

    // Chunks are joined without a separator before splitting, so a line split across two chunks is
    // rejoined; blank lines are dropped before classification.
    rawResponse
      .joinToString("")
      .split("\n")
      .filter { it.isNotEmpty() }
      .forEach { modelResponse ->
        if (modelResponse.startsWith("### ")) {
          // A header such as "### add(int, int)" starts a new method key; repeating a header
          // replaces that key's list with an empty one.
          targetMethodName = modelResponse.removePrefix("### ").trim()
          result[targetMethodName] = mutableListOf()
        } else if (modelResponse.startsWith("* ") && targetMethodName.isNotEmpty()) {
          // Expects "* **Summary:** description". For example, "* **Negative input:** Throws"
          // splits on "**" into "Negative input:" and " Throws", giving summary "Negative input"
          // and description "Throws". A bullet without bold text, or a description containing
          // another "**", gives a size other than 2.
          val scenarioEntry = modelResponse.removePrefix("* **").split("**")
          if (scenarioEntry.size == 2) {
            validTestScenariosCount += 1
            val trimmedEntry = scenarioEntry.map { it.trim() }
            val summary = trimmedEntry[0].removeSuffix(":")
            val description = trimmedEntry[1]
            val newScenario = summary to description
            result[targetMethodName]?.add(newScenario)
              ?: run { result[targetMethodName] = mutableListOf(newScenario) }
          } else {
            misformattedResponseCount += 1
            logger.debug("Model response contains misformatted message: $modelResponse")
          }
        } else {
          // Any other line, including a bullet that arrives before the first header, counts as
          // misformatted.
          misformattedResponseCount += 1
          logger.debug("Model response contains irrelevant message: $modelResponse")
        }
      }
    return ParsedRawResponse(result, misformattedResponseCount, validTestScenariosCount)
  }

  companion object {
    internal const val MODEL_TEMPERATURE = 0.2f
    internal const val MODEL_MAX_OUTPUT_TOKEN = 2000

    const val NOTIFICATION_GROUP_ID = "Generate Test Notification"
    @VisibleForTesting const val LANGUAGE_NOT_SUPPORTED = "Current language is not supported"
    private const val TEST_ANNOTATION_STRING = "org.junit.Test"
  }
}
