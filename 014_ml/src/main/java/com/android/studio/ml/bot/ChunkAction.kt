/*
 * Defines the buttons shown for a chatbot response chunk (a code block or the end of a message).
 * Each button logs that it was invoked, works on the open project, then logs success. Synchronous
 * subclasses do their work in actionPerformed. CoroutineChunkAction subclasses launch the work in
 * a scope their owner supplies, cancelling any earlier run that is still active. The insert
 * actions share one path: a CodeInsertionProcessor chosen by language inserts the code, the caret
 * moves to the end of the insertion on the EDT, and an optional CodeFixer fixes it up. If a flag
 * allows and dependencies were found, the user is then offered to add them.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.EndOfMessage
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.bot.action.CodeInsertionProcessor
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.action.ScratchFileHandler
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.parse.CodeFixer
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.resolve.ProjectSearcherUtils
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.studio.ml.util.selectModule
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.android.tools.idea.studiobot.mimetype.isCompatibleWith
import com.android.tools.idea.studiobot.mimetype.isRegex
import com.android.tools.idea.studiobot.mimetype.isSql
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ChooseElementsDialog
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.refactoring.rename.PsiElementRenameHandler
import com.intellij.util.ui.UIUtil
import icons.SmlIcons
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.intellij.lang.annotations.Language

/**
 * A UI action that can be performed on a [ResponseChunk].
 */
sealed class ChunkAction(
  @NlsActions.ActionText val text: String,
  @NlsActions.ActionDescription val description: String? = null,
  val icon: Icon? = null,
  open val chunk: ResponseChunk,
) : AnAction({ text }, icon) {

  /**
   * Group ID of the write commands run by this action.
   */
  open val writeCommandGroupId = "WRITE_COMMAND_GROUP_ID"

  /**
   * A unique ID for this action, built from its class, the chunk's trace ID and its hash code.
   */
  val actionId by lazy { "${javaClass.simpleName}_${chunk.metadata.traceId}_${hashCode()}" }

  // Subclasses override this to gate the button; the default enables it everywhere. The platform
  // reads it through update, so overrides run on a background thread.
  open fun isEnabled(e: AnActionEvent): Boolean = true

  /** Whether the code block shows this action's button as enabled; an action that is done turns it off. */
  val enabled: MutableState<Boolean> = mutableStateOf(true)

  // The platform calls this on the thread chosen by getActionUpdateThread, here a background
  // thread, so every isEnabled override runs off the EDT.
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = isEnabled(e)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  // Always sends the event to MetricsReporter, but to the active model provider only when the user
  // opted into analytics. The language is set only for CodeChunk; end-of-message chunks report
  // null.
  protected fun logActionInvoked() {
    val metadata = chunk.metadata
    val action = ChatBotEvent.FollowUpAction.fromChunkAction(this)
    val event = ChatBotEvent.ActionInvoked(metadata, action, (chunk as? CodeChunk)?.language)
    MetricsReporter.getInstance().logChatBotEvent(event)
    if (isAnalyticsOptedIn()) {
      ModelProvider.activeModelProvider().reportClientEvent(event)
    }
  }

  // Reports a result with success fixed to true, and only to MetricsReporter. Synchronous
  // subclasses call it last, so an early return leaves an invoked event with no matching result.
  protected fun logActionSuccess() {
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.ActionResult(
        chunk.metadata,
        ChatBotEvent.FollowUpAction.fromChunkAction(this),
        (chunk as? CodeChunk)?.language,
        true
      )
    )
  }

  // Checks in order and returns false at the first failure: the chunk has no language, there is no
  // text editor, it is not showing, it is a viewer, its file is missing or read-only, or its
  // language is unknown. Only when every check passes does language compatibility decide. For
  // example, a Kotlin chunk with a read-only file open gives false before the languages are
  // compared.
  protected fun isEditorCompatible(chunk: CodeChunk, project: Project): Boolean {
    val chunkLanguage = chunk.language ?: return false
    val editor = project.getTextEditor() ?: return false
    if (!UIUtil.isShowing(editor.contentComponent)) return false
    if (editor.isViewer) return false
    if (editor.virtualFile?.isWritable != true) return false
    val editorLanguage = editor.getLanguage() ?: return false
    return chunkLanguage.isCompatibleWith(editorLanguage)
  }

  // Opens url in the system browser; the button label includes topicName.
  class BrowseTopicAction(
    private val topicName: String,
    private val url: String,
    override val chunk: EndOfMessage
  ) : ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.showTopicDocs.text", topicName), chunk = chunk) {

    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      BrowserUtil.browse(url)
      logActionSuccess()
    }

    /**
     * Cuts the label to 100 characters so long labels do not flood log output.
     */
    override fun toString() =
      "${javaClass.simpleName}(topicName=$topicName, text=${text.take(100)}, url='$url')"
  }

  // Runs the work in a coroutine inside scope, which the owner supplies, so cancelling that scope
  // also cancels any running invocation.
  sealed class CoroutineChunkAction(
    @NlsActions.ActionText text: String,
    @NlsActions.ActionDescription description: String? = null,
    icon: Icon? = null,
    chunk: ResponseChunk,
    val scope: CoroutineScope,
  ) : ChunkAction(text, description, icon, chunk) {

    /**
     * Holds only the latest launch; it exists so that a new click can cancel the previous run.
     */
    private var currentJob: Job? = null

    abstract suspend fun actionPerformedAsync(e: AnActionEvent)

    override fun actionPerformed(e: AnActionEvent) {
      // Cancel a still running invocation before starting a new one.
      currentJob?.takeIf { it.isActive }?.cancel()
      // Both log calls run inside the coroutine. A cancelled run skips logActionSuccess. An
      // actionPerformedAsync that returns early, for example with no project, still logs success
      // because it returns normally.
      currentJob = scope.launch {
        logActionInvoked()
        actionPerformedAsync(e)
        logActionSuccess()
      }
    }
  }

  // Inserts the chunk at the caret of the selected editor, moves the caret past the insertion,
  // then fixes up the code and may suggest dependencies.
  class InsertAtCursor(
    override val chunk: CodeChunk,
    scope: CoroutineScope
  ) : CoroutineChunkAction(
    SmlBundle.message("sml.studiobot.codeBlock.action.insertAtCursor.text"),
    icon = AllIcons.Actions.RunToCursor,
    chunk = chunk,
    scope = scope
  ) {

    override val writeCommandGroupId = "INSERT_AT_CURSOR_GROUP_ID"

    /**
     * Besides a compatible editor, regex and SQL chunks enable the button on their own, whatever
     * language the editor has. Both checks accept a null language.
     */
    override fun isEnabled(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      return isEditorCompatible(chunk, project) ||
             chunk.language.isRegex() ||
             chunk.language.isSql()
    }

    override suspend fun actionPerformedAsync(e: AnActionEvent) {
      val project = e.project ?: return
      val selectedEditor = project.getTextEditor() ?: return
      // Stops silently when the editor's document has no PSI file.
      val psiFile = readAction { PsiDocumentManager.getInstance(project).getPsiFile(selectedEditor.document) } ?: return
      // The language may be null. The processor still receives it, but a CodeFixer is looked up
      // only for a known language.
      val language = readAction { selectedEditor.getLanguage() }
      val processor = CodeInsertionProcessor.getInstance(language)
      val codeFixer = language?.let { CodeFixer.getInstance(it) }
      // Focus moves to the editor before the caret offset is read and the code is inserted.
      IdeFocusManager.getInstance(project).requestFocus(selectedEditor.component, true)
      val insertOffset = readAction { selectedEditor.caretModel.offset }
      // A null result means nothing was inserted. Navigation and fix-up are then skipped.
      val insertResult = processor.insertCodeBlockAtOffset(chunk, psiFile, insertOffset, project, this@InsertAtCursor)
      if (insertResult != null) {
        val editorAfterInsert = project.getTextEditor()
        // Navigation targets the end of the last inserted element. A null range skips the caret
        // move but still allows the fix-up below.
        val positionAfterInsert = insertResult.insertedElements.last().range?.endOffset

        // Normally the editor shouldn't change in between, but just in case, do some checking before navigating
        if (editorAfterInsert != null && positionAfterInsert != null) {
          // Caret and scrolling changes must happen on the EDT, so this coroutine switches context
          // for them only.
          withContext(Dispatchers.EDT) {
            editorAfterInsert.caretModel.moveToOffset(positionAfterInsert)
            editorAfterInsert.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
          }
        }
      }

      // Fix-up needs both inserted elements and a fixer for the editor language.
      if (insertResult == null || codeFixer == null) { return }

      // Make sure to use the current PSI as it could have been worked on in the interim.
      val psiFilePointer = readAction { SmartPointerManager.createPointer(psiFile) }
      // A null result, or a result without dependencies, ends the action here.
      val postFixupResult = codeFixer.fixUp(project, psiFilePointer, insertResult.insertedElements)

      val dependencies = postFixupResult?.dependencies ?: return
      // Stops when the dependency-suggestion flag is off or the fix-up found no dependencies.
      if (!StudioBotFlags.instance.isDependencySuggestionEnabled() || dependencies.isEmpty()) { return }

      // The suggestion UI runs on the EDT and is given this action.
      withContext(Dispatchers.EDT) {
        suggestAddProjectDependencies(project, dependencies, this@InsertAtCursor)
      }
    }

    override fun toString() = "${javaClass.simpleName}(text=${text.take(100)}, chunk=$chunk)"
  }

  // Adds the dependencies computed ahead of time on the chunk to a module the user selects.
  class InsertDependencies(override val chunk: CodeChunk) : ChunkAction(
    createActionLabelFor(chunk.precomputedDependencies),
    icon = SmlIcons.AddDependency,
    chunk = chunk
  ) {

    private val dependencies: List<DependencyInfo> = chunk.precomputedDependencies

    /**
     * Returns without logging success when there is no project, no Android plugin services, or no
     * module is selected.
     */
    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val androidPluginServices = AndroidPluginServices.current() ?: return
      val module = selectModule(project) ?: return
      androidPluginServices.addDependencies(module, dependencies)
      logActionSuccess()
    }

    override fun toString() = "${javaClass.simpleName}(text=${text.take(100)}, dependencies=$dependencies)"

    companion object {
      /**
       * With exactly one dependency, the label shows its coordinate. Zero or several dependencies
       * get the generic plural label.
       */
      private fun createActionLabelFor(dependencies: List<DependencyInfo>) =
        if (dependencies.size == 1)
          SmlBundle.message("sml.studiobot.codeBlock.action.insertDependency.text", dependencies.first().coordinate)
        else
          SmlBundle.message("sml.studiobot.codeBlock.action.insertDependencies.text")
    }
  }

  // Creates a new file from the chunk, puts the caret at the end of that file, then fixes up the
  // code and may suggest dependencies.
  class InsertIntoNewFile(
    override val chunk: CodeChunk,
    scope: CoroutineScope
  ) : CoroutineChunkAction(createActionLabelFor(chunk), icon = AllIcons.Actions.OpenNewTab, chunk = chunk, scope = scope) {

    override val writeCommandGroupId = "INSERT_INTO_NEW_FILE_GROUP_ID"

    override suspend fun actionPerformedAsync(e: AnActionEvent) {
      val project = e.project ?: return
      val processor = CodeInsertionProcessor.getInstance(chunk.language)
      val codeFixer = chunk.language?.let { CodeFixer.getInstance(it) }
      val result = processor.insertCodeBlockIntoNewFile(chunk, true, project, this@InsertIntoNewFile) ?: return
      // Continues only when exactly one element was inserted; that element stands for the new
      // file's content.
      val newFilePsi = result.insertedElements.singleOrNull() ?: return

      val editor = project.getTextEditor()
      // Uses the end of the whole containing file, so the caret lands after all of the new
      // content.
      val positionAfterInsert = newFilePsi.containingFile?.textRange?.endOffset
      // Normally the editor shouldn't change in between, but just in case, do some checking before navigating
      if (editor != null && positionAfterInsert != null) {
        withContext(Dispatchers.EDT) {
          editor.caretModel.moveToOffset(positionAfterInsert)
          editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
        }
      }

      if (codeFixer == null) { return }

      // The new element serves as the fix-up target and as the one-item list of inserted elements;
      // no smart pointer is made here.
      val postFixupResult = codeFixer.fixUp(project, newFilePsi, listOf(newFilePsi))

      val dependencies = postFixupResult?.dependencies ?: return
      if (!StudioBotFlags.instance.isDependencySuggestionEnabled() || dependencies.isEmpty()) { return }

      withContext(Dispatchers.EDT) {
        suggestAddProjectDependencies(project, dependencies, this@InsertIntoNewFile)
      }
    }

    override fun toString() = "${javaClass.simpleName}(text=${text.take(100)}, chunk=$chunk)"

    companion object {
      /**
       * When the chunk has a language, its display name goes into the label; otherwise a generic
       * label is used.
       */
      private fun createActionLabelFor(chunk: CodeChunk): String {
        val language = chunk.language
        return if (language != null)
          SmlBundle.message("sml.studiobot.codeBlock.action.insertIntoNewFileType.text", language.displayName())
        else
          SmlBundle.message("sml.studiobot.codeBlock.action.insertIntoNewFile.text")
      }
    }
  }

  /** Shows the diff between the file at [filePath] and the [newText] a diff code block proposes for it. */
  class ApplyChanges(override val chunk: CodeChunk, private val filePath: String, private val newText: String) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.applyChanges.text"), icon = AllIcons.Actions.Show, chunk = chunk) {
    /**
     * Enabled only while filePath resolves in the local file system.
     */
    override fun isEnabled(e: AnActionEvent): Boolean = LocalFileSystem.getInstance().findFileByPath(filePath) != null

    /**
     * Logs the invocation only after a project is present. If the file is gone by the time of the
     * click, it returns without logging success.
     */
    override fun actionPerformed(e: AnActionEvent) {
      val project = e.project ?: return
      logActionInvoked()
      val file = LocalFileSystem.getInstance().findFileByPath(filePath) ?: return
      val psiFile = PsiManager.getInstance(project).findFile(file) ?: return
      // Only shows a diff against newText; the file itself is not written here.
      BotDiffLauncher.INSTANCE.showStaticDiff(project, psiFile, newText)
      logActionSuccess()
    }
  }

  /** Writes the [newText] a diff code block proposes into the file at [filePath], in one undoable command; once. */
  class AcceptChanges(override val chunk: CodeChunk, private val filePath: String, private val newText: String) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.acceptChanges.text"), icon = AllIcons.Status.Success, chunk = chunk) {
    /**
     * Turns off for good once enabled.value is cleared, and also stays off while the file is
     * missing or read-only.
     */
    override fun isEnabled(e: AnActionEvent): Boolean =
      enabled.value && LocalFileSystem.getInstance().findFileByPath(filePath)?.isWritable == true

    override fun actionPerformed(e: AnActionEvent) {
      val project = e.project ?: return
      logActionInvoked()
      val file = LocalFileSystem.getInstance().findFileByPath(filePath) ?: return
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return
      // Replaces the whole document with newText in one write command. The button text serves as
      // the command name, passed along with writeCommandGroupId.
      WriteCommandAction.runWriteCommandAction(project, text, writeCommandGroupId, { document.setText(newText) })
      // Clearing this after the write makes isEnabled report false, so the text is applied only
      // once.
      enabled.value = false
      logActionSuccess()
    }
  }

  // Adds the chunk's XML fragment to an Android manifest: the one open in the editor, or else the
  // primary manifest of a module the user picks.
  class InsertManifest(override val chunk: CodeChunk) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.insertManifest.text"), chunk = chunk) {

    /**
     * Marks the fragment as XML for the IDE's language support.
     */
    @Language("XML")
    private val fragment: String = chunk.text

    /**
     * Enablement needs a compatible editor, even though actionPerformed can fall back to a
     * module's manifest.
     */
    override fun isEnabled(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      return isEditorCompatible(chunk, project)
    }

    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val androidPluginServices = AndroidPluginServices.current() ?: return

      // The open editor's file is used only when the editor language is MANIFEST. Any other editor
      // leaves this null.
      var manifestFile: PsiFile? = project
        .getTextEditor()
        ?.takeIf { it.getLanguage() == MimeType.MANIFEST }
        ?.virtualFile
        ?.let { it.getPsiFile(project) }

      // Without an open manifest, the module picker lists only modules that have a primary
      // manifest; errorMessage is passed to selectModule.
      if (manifestFile == null) {
        val module = selectModule(
          project,
          null,
          filter = { androidPluginServices.getPrimaryManifest(it) != null },
          errorMessage = "No modules in this project contain an Android manifest"
        ) ?: return

        manifestFile = androidPluginServices.getPrimaryManifest(module) ?: return
      }

      androidPluginServices.addManifestFragment(project, manifestFile, fragment)
      logActionSuccess()
    }

    override fun toString() = "${javaClass.simpleName}(text=${text.take(100)}, fragment=$fragment)"
  }

  // Construction requires chunk.nameSuggestions to be non-null; the !! in both the label and the
  // field throws otherwise.
  class InsertNameSuggestions(override val chunk: EndOfMessage) :
    ChunkAction(createActionLabelFor(chunk.nameSuggestions!!), chunk = chunk) {
    private val nameSuggestions: NameSuggestions = chunk.nameSuggestions!!
    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val currentName = nameSuggestions.currentName
      val newNames = nameSuggestions.proposedNames
      // If no element by the current name is found, an error dialog appears and the action returns
      // without logging success.
      val target = ProjectSearcherUtils.findElement(project, currentName, false, true)
      if (target == null) {
        Messages.showErrorDialog(project, "Couldn't find a refactorable element named $currentName", "Could Not Initiate Rename")
        return
      }
      // With more than one proposal, the user picks from a dialog and the chosen items are
      // returned. With zero or one proposal, the list is used as is.
      val chosenNewNames = when {
        newNames.size > 1 -> {
          val icon = target.getIcon(0)
          val selectDialog = object : ChooseElementsDialog<String>(project, newNames, "Pick New Name for $currentName", null) {
            override fun getItemText(item: String): String = item
            override fun getItemIcon(item: String): Icon? = icon
          }
          selectDialog.showAndGetResult()
        }
        else -> newNames
      }
      // Only the first chosen name is used. An empty choice skips the rename, but success is still
      // logged.
      if (chosenNewNames.isNotEmpty()) PsiElementRenameHandler.rename(target, project, target, null, chosenNewNames.first())
      logActionSuccess()
    }

    override fun toString() = "${javaClass.simpleName}(text=${text.take(100)}, nameSuggestions=$nameSuggestions)"

    companion object {
      private fun createActionLabelFor(nameSuggestions: NameSuggestions): String =
        SmlBundle.message("sml.studiobot.codeBlock.action.nameSuggestions.text", nameSuggestions.currentName)
    }
  }

  // Passes the whole chunk text to the Android plugin services as a resource file. Nothing happens
  // when those services are absent.
  class InsertResources(override val chunk: CodeChunk) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.mergeResources.text"), chunk = chunk) {

    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val androidPluginServices = AndroidPluginServices.current() ?: return
      androidPluginServices.addResourceFile(project, chunk.text, true)
      logActionSuccess()
    }

    override fun toString() = "${javaClass.simpleName}(text=${text.take(100)})"
  }

  class MergeSuggestion(
    override val chunk: CodeChunk,
    private val codeMerger: JvmCodeMerger,
    private val docsOnly: Boolean = false
  ) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.mergeCode.text"), chunk = chunk) {
    /**
     * Enabled only when the editor's language is compatible with the chunk's, since the merge
     * target is the current editor's file.
     */
    override fun isEnabled(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      return isEditorCompatible(chunk, project)
    }

    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val psiFile = getCurrentEditorPsiFile(project) ?: return
      // Tries mergeBlock first, honouring docsOnly. If it returns null, the chunk is merged as a
      // comment instead.
      val updatedDocument = codeMerger.mergeBlock(chunk, psiFile, docsOnly) ?: codeMerger.mergeBlockAsComment(chunk, psiFile)
      // The merged text is only shown as a diff against the current file; nothing is written here.
      BotDiffLauncher.INSTANCE.showStaticDiff(project, psiFile, updatedDocument.text)

      logActionSuccess()
    }

    override fun toString() = "${javaClass.simpleName}(text=${text.take(100)}, chunk=$chunk)"
  }

  class ScratchFile(
    override val chunk: CodeChunk,
    scope: CoroutineScope
  ) : CoroutineChunkAction(
    SmlBundle.message("sml.studiobot.codeBlock.action.insertInScratch.text"),
    icon = AllIcons.Scope.Scratches,
    chunk = chunk,
    scope = scope
  ) {

    override val writeCommandGroupId = "SCRATCH_FILE_GROUP_ID"

    override suspend fun actionPerformedAsync(e: AnActionEvent) {
      val project = e.project ?: return
      // The scratch file handler is chosen by the chunk language, which may be null, and is given
      // this action.
      ScratchFileHandler.getInstance(chunk.language).insertIntoScratchFile(chunk, project, this@ScratchFile)
    }

    override fun toString() =
      "${javaClass.simpleName}(text=${text.take(100)}, language=${chunk.language?.displayName()}, code=${chunk.text})"
  }
}
