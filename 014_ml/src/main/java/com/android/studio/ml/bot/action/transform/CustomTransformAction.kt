/*
 * Offers an editor action that asks the user for a prompt in a balloon and sends the editor's file
 * to the active model provider, either as a custom transform when text is selected or as a
 * code-generation request otherwise. The companion checks feed update(), which sets visibility and
 * enablement on a background thread. actionPerformed builds the request from fileContext() and
 * passes it to doTransformAndShowResults. That method runs the call in a coroutine tied to the
 * editor, reports failures or empty results with a retry of the same request, and switches to the
 * EDT only to open the diff session.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.transform.TransformSlashCommandParser
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.DynamicBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Action to invoke a custom Gemini transformation on the current file or selection.
 */
@Suppress("UnstableApiUsage")
open class CustomTransformAction(
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val botDiffLauncher: BotDiffLauncher = BotDiffLauncher.INSTANCE,
  private val bundle: DynamicBundle = SmlBundle
) : DumbAwareAction() {

  companion object {
    fun isVisible(e: Editor): Boolean {
      // The required feature follows the selection: a selection needs CUSTOM_TRANSFORMATION, and
      // no selection needs GENERATE_CODE.
      val requiredFeature = if (e.selectionModel.hasSelection()) {
        TransformService.Feature.CUSTOM_TRANSFORMATION
      }
      else {
        TransformService.Feature.GENERATE_CODE
      }

      val transformService = ModelProvider.activeModelProvider().transformService
      // All four conditions must hold. A missing virtual file, or a language that getLanguage
      // cannot resolve, yields false.
      return StudioBotFlags.instance.areTransformsEnabled() &&
             transformService.supportsFeature(requiredFeature) &&
             e.virtualFile?.isWritable == true &&
             getLanguage(e)?.let { transformService.supportsLanguage(it) } ?: false
    }

    fun isEnabled(project: Project, file: VirtualFile): Boolean {
      // Enabled only when the AI exclusion service does not exclude the file and context sharing
      // is allowed for the project.
      return service<StudioBot>().aiExcludeService(project).isFileExcluded(file).not() && service<StudioBot>().isContextAllowed(project)
    }
  }

  /**
   * update runs on a background thread, so nothing it calls may require the EDT.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Resetting first means any early return, with no project or no EditorImpl, leaves the action
    // hidden and disabled.
    e.presentation.isEnabledAndVisible = false
    val project = e.project ?: return
    val editor = getEditor(e) ?: return
    e.presentation.isVisible = GeminiEditorActionGroup.isEditorActionGroupVisible(e) && isVisible(editor)
    // The non-null assertion relies on isVisible having already required a writable virtual file.
    // The short-circuit && makes isEnabled run only when the action is visible.
    e.presentation.isEnabled = e.presentation.isVisible && isEnabled(project, editor.virtualFile!!)
    e.presentation.text = when {
      editor.selectionModel.hasSelection() -> bundle.getMessage("action.sml.studiobot.custom.transform.text")
      else -> bundle.getMessage("action.sml.studiobot.generate.text")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = getEditor(e) ?: return
    // Captured before the balloon opens, so the dialog title and placeholder match the selection
    // state at invocation.
    val hasSelection = editor.selectionModel.hasSelection()
    val (title, placeholderText) = when {
      hasSelection -> bundle.getMessage("sml.studiobot.ask.transform.dialog.title") to bundle.getMessage("sml.studiobot.ask.transform.dialog.message")
      else -> bundle.getMessage("sml.studiobot.ask.generate.dialog.title") to bundle.getMessage("sml.studiobot.ask.generate.dialog.message")
    }

    val contextualEditorBalloon =
      ContextualEditorBalloon.contextualEditorBalloon(bundle.getMessage("sml.studiobot.ask.transform.dialog.disclaimer")) {
        register(title, placeholderText = placeholderText) { userQuery ->
          val slashCommandParser = TransformSlashCommandParser(ModelProvider.activeModelProvider().transformService.slashCommands(project))
          // The file context is built at submit time, so it reflects the caret and selection at
          // that moment rather than when the action fired.
          val req = TransformRequest.CustomTransform(userQuery, listOf(editor.fileContext()), slashCommandParser.parse(userQuery))
          doTransformAndShowResults(e, hasSelection, editor, req, project)
        }
      }
    contextualEditorBalloon.show(e.dataContext)
  }

  /** Does the actual call to the API and shows diff session if successful. */
  private fun doTransformAndShowResults(
    e: AnActionEvent,
    hasSelection: Boolean,
    editor: EditorImpl,
    req: TransformRequest,
    project: Project,
  ) {
    /** Launch coroutine in the editor (instead of the action) so it will be cancelled when the editor closes. */
    editor.disposable.createCoroutineScope(dispatcher).launch {
      // The third argument makes the background progress cancellable by the user.
      val result = withBackgroundProgress(
        project,
        SmlBundle.message("sml.studiobot.ask.transform.progress.message"),
        true
      ) {
        ModelProvider.activeModelProvider().transformService.transform(req, project)
      }

      result.onFailure {
        // The throwable is attached to the log entry only outside unit-test mode.
        thisLogger().warn("Gemini failed to return a valid transformation!", it.takeIf { !ApplicationManager.getApplication().isUnitTestMode })
        // The retry lambda re-enters this method with the same request, which launches a fresh
        // coroutine in the editor's scope.
        notifyTransformError(project, e.presentation.text, "sml.studiobot.transform.error", it) {
          doTransformAndShowResults(e, hasSelection, editor, req, project)
        }
        return@launch
      }

      // Cannot throw here, because the failure case has already returned.
      val transformResult = result.getOrThrow()
      // A result with no edited file is reported as info rather than an error, and retry is still offered.
      if (transformResult.modifiedFiles.none { it is ModifiedFile.EditedFile }) {
        thisLogger().warn("Gemini returned the identity transformation.")
        notifyTransformInfo(project, e.presentation.text, "sml.studiobot.transform.empty") {
          doTransformAndShowResults(e, hasSelection, editor, req, project)
        }
        return@launch
      }

      // Showing the diff touches UI and must run on the EDT, whereas the transform itself ran on
      // the injected dispatcher.
      withContext(Dispatchers.EDT) {
        botDiffLauncher.showTransformSession(project, transformResult)
      }
    }
  }

  /**
   * Only EditorImpl instances are accepted. Any other editor yields null, which leaves the action
   * hidden and makes actionPerformed return.
   */
  private fun getEditor(e: AnActionEvent) = e.getData(CommonDataKeys.EDITOR) as? EditorImpl
}

/**
 * Build a file context from this editor.
 *
 * @throws IllegalArgumentException if there is no project or PSI file for the editor, or if no MimeType can
 *   be produced for its language.
 */
@RequiresEdt
internal fun EditorEx.fileContext(): FileContext {
  // Each requireNotNull throws IllegalArgumentException, so a caller gets an exception rather than
  // a partial context.
  val project = requireNotNull(this.project)
  val doc = document
  val file = requireNotNull(PsiDocumentManager.getInstance(project).getPsiFile(doc))
  val language = requireNotNull(MimeType.fromLanguage(file.language)) { "No MimeType for language: ${file.language}!" }
  val caret = caretModel
  // Only the primary caret is recorded. For example, a caret at offset 120 gives one CaretInfo
  // with offset 120 plus the range returned by CodeSelectionUtils.
  val caretInfo = FileContext.CaretInfo(caret.offset, CodeSelectionUtils.getSelectionRange(this))
  // The resulting context always holds exactly one CaretInfo for the editor's file.
  return FileContext(file.virtualFile!!, language, listOf(caretInfo))
}
