/*
 * Offers an editor action that asks the active model to add or revise documentation for the
 * element under the selection, then shows the proposed change as a diff. Both update and
 * actionPerformed read the same event parameters and use the same selected-element lookup, so the
 * element that sets the label is the one that gets documented. actionPerformed works on an
 * in-memory copy of the user's file. When project context isn't allowed, it stages a plain chat
 * query with the element's text. Otherwise it builds a DocumentElement transform request, runs it
 * off the UI thread with background progress, and opens the diff on the EDT. Failures and empty
 * results become notifications whose retry reruns the same request.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.psi.ElementTypeNameProvider
import com.android.studio.ml.util.createCoroutineScope
import com.android.studio.ml.util.truncate
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.suggested.createSmartPointer
import com.intellij.ui.codeFloatingToolbar.CodeFloatingToolbar
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/** Adds or improves documentation for the selected element. */
class DocumentElementAction(
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  @VisibleForTesting internal val botDiffLauncher: BotDiffLauncher = BotDiffLauncher.INSTANCE,
) : DumbAwareAction() {

  /**
   * Holds the three values that both update and actionPerformed need from an event, so they can be
   * destructured in one step.
   */
  private data class EventParameters(
    val editor: EditorImpl,
    val psiFile: PsiFile,
    val mimeType: MimeType,
  )

  /**
   * Returns null at the first missing piece: no project, no virtual file, an editor that isn't an
   * EditorImpl, no PSI file, or a language with no MimeType. Callers then return without doing
   * anything.
   */
  private fun eventParameters(event: AnActionEvent): EventParameters? {
    val project = event.project ?: return null
    val virtualFile = event.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
    val editor = event.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return null
    val userPsiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return null
    val mimeType = MimeType.fromLanguage(userPsiFile.language) ?: return null
    return EventParameters(editor, userPsiFile, mimeType)
  }

  /**
   * Returns null when the mime type has no documentation inserter, so the action never applies in
   * languages without one.
   */
  private fun selectedPsiElement(
    psiFile: PsiFile,
    selectionModel: SelectionModel,
    mimeType: MimeType,
  ): PsiElement? {
    val elementDocumentationInserter = ElementDocumentationInserter.getInstance(mimeType) ?: return null
    // Only elements the inserter can document are considered.
    return CodeSelectionExtractor.getInstance(mimeType).closestPsiElementInSelection(psiFile, selectionModel) {
      elementDocumentationInserter.isDocumentationTarget(it)
    }
  }

  /**
   * Starts hidden and becomes visible only after every check passes, so any early return leaves it
   * hidden. It needs transforms enabled, the bot available, a writable file that aiExclude doesn't
   * exclude, a documentable element and a non-null label.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = false
    if (!StudioBotFlags.instance.areTransformsEnabled() || !StudioBot.getInstance().isAvailable()) return
    val (editor, userPsiFile, mimeType) = eventParameters(e) ?: return
    val userFile = userPsiFile.virtualFile ?: return
    if (!userFile.isWritable) return
    if (StudioBot.getInstance().aiExcludeService(userPsiFile.project).isFileExcluded(userFile)) {
      return
    }
    val element = selectedPsiElement(userPsiFile, editor.selectionModel, mimeType) ?: return
    // This label also titles the error and info notifications later, which read
    // e.presentation.text.
    e.presentation.text = getDisplayQuery(element) ?: return
    e.presentation.isEnabledAndVisible = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val (editor, userPsiFile, mimeType) = eventParameters(e) ?: return
    val aiExclude = StudioBot.getInstance().aiExcludeService(project)
    // Checks exclusion again at run time instead of relying on update, and stops if the PSI file
    // has no virtual file.
    if (aiExclude.isFileExcluded(userPsiFile.virtualFile ?: return)) return

    // The element is looked up in a copy built from the file's text, not in the user's file. The
    // editor's selection offsets still line up because the text is identical.
    val forkedPsiFile = userPsiFile.let { PsiFileFactory.getInstance(project).createFileFromText(it.language, it.text) }
    val elementPointer = selectedPsiElement(forkedPsiFile, editor.selectionModel, mimeType) ?: return

    if (!StudioBot.getInstance().isContextAllowed(project)) {
      // getPrompt returns null for unnamed elements, so the display label serves as the
      // instruction in that case.
      val instruction = getPrompt(elementPointer) ?: getDisplayQuery(elementPointer) ?: return
      // For a named element without a doc comment, this gives the line Add documentation to the
      // <type> named "<name>", then the element's source wrapped in a fenced block.
      val prompt = instruction + "\n```\n" + (elementPointer.text ?: "") + "\n```"
      service<StudioBot>().chat(project).stageChatQuery(prompt, ChatBotEvent.EntryPoint.DOCUMENT)
      return
    }

    // Pairs a smart pointer to the copied element with the editor's file context, whose selection
    // is expanded to that element.
    val transformRequest = TransformRequest.DocumentElement(
      elementPointer.createSmartPointer(),
      listOf(editor.fileContextWithExpandedSelection(elementPointer)),
    )
    doDocumentElementAndShowResults(e, editor, transformRequest, project)
  }

  @VisibleForTesting
  internal fun doDocumentElementAndShowResults(
    e: AnActionEvent,
    editor: EditorImpl,
    transformRequest: TransformRequest,
    project: Project,
  ) {
    // Runs on ioDispatcher in a scope created from the editor's disposable. The background
    // progress is created as cancellable.
    editor.disposable.createCoroutineScope().launch(ioDispatcher) {
      val result = withBackgroundProgress(project, SmlBundle.message("sml.studiobot.ask.transform.progress.message"), true) {
        ModelProvider.activeModelProvider().transformService.transform(transformRequest, project)
      }
      result.exceptionOrNull()?.let { error ->
        val throwable = error.takeIf { !ApplicationManager.getApplication().isUnitTestMode }
        thisLogger().warn("Gemini failed to return a valid transformation!", throwable)
        // The retry callback calls this method again with the same arguments, repeating the whole
        // request.
        notifyTransformError(
          project,
          e.presentation.text,
          "sml.studiobot.transform.error",
          error,
        ) { doDocumentElementAndShowResults(e, editor, transformRequest, project) }
        return@launch
      }
      // This cannot throw, because the failure case already returned above.
      val transformResult = result.getOrThrow()
      // A result with no edited file has nothing to show in the diff, so no diff is opened and the
      // user is told instead.
      if (transformResult.modifiedFiles.none { it is ModifiedFile.EditedFile }) {
        thisLogger().warn("Gemini returned the identity transformation.")
        notifyTransformInfo(project, e.presentation.text, "sml.studiobot.transform.empty") {
          doDocumentElementAndShowResults(e, editor, transformRequest, project)
        }
        return@launch
      }
      // Hiding the toolbar and opening the diff are UI work, so both run on the EDT.
      withContext(Dispatchers.EDT) {
        // Hide the floating toolbar while we show a code diff
        CodeFloatingToolbar.getToolbar(editor)?.scheduleHide()
        botDiffLauncher.showTransformSession(project, transformResult)
      }
    }
  }

  /**
   * update runs on a background thread, which is where the PSI lookups in update happen.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  companion object {
    @RequiresReadLock
    fun getDisplayQuery(element: PsiElement?): String? {
      if (element == null) return null
      val mimeType = MimeType.fromLanguage(element.language) ?: return null
      val elementTypeName = ElementTypeNameProvider.getInstance(mimeType).getElementTypeName(element)
      val elementName = (element as? PsiNamedElement)?.name ?: element.text
      val elementNameSnippet = elementName.truncate(30)
      val typeLabel = elementTypeName.split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
      return SmlBundle.message("sml.studiobot.document.parameterized_text", typeLabel, elementNameSnippet)
    }

    @RequiresReadLock
    internal fun getPrompt(element: PsiElement?): String? {
      if (element == null) return null
      val mimeType = MimeType.fromLanguage(element.language) ?: return null
      val elementNamedElement = element as? PsiNamedElement
      val inserter = ElementDocumentationInserter.getInstance(mimeType) ?: return null

      val elementTypeName = ElementTypeNameProvider.getInstance(mimeType).getElementTypeName(element)
      return elementNamedElement?.name?.let { name ->
        val hasDocstring = inserter.getDocComment(element) != null
        if (hasDocstring) {
          "Edit documentation for the $elementTypeName named \"${name}\""
        } else {
          "Add documentation to the $elementTypeName named \"${name}\""
        }
      }
    }

    @VisibleForTesting const val DOCUMENT_KOTLIN_CODE_PREAMBLE: String = "Add or improve KDoc comment:"
    @VisibleForTesting const val DOCUMENT_JAVA_CODE_PREAMBLE: String = "Add or improve JavaDoc comment:"
  }
}
