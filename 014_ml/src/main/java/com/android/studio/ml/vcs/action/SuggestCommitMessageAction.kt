/*
 * Adds a commit-dialog action that asks the StudioBot model for a commit message built from the
 * selected changes. update decides whether the button is hidden, enabled or shown as a Stop
 * button. actionPerformed either cancels the running job, or filters the changes through the
 * exclude service, clears the message box, shows the loading panel and launches a coroutine. That
 * coroutine builds a unified diff under a smart read action, adds sample messages from the VCS
 * log, prompts the model and writes the reply or the old message back on the EDT. The running job
 * is kept in project user data under KEY, which update, actionPerformed and the coroutine all read
 * or clear.
 */
package com.android.studio.ml.vcs.action

import com.android.tools.idea.studiobot.AiExcludeService
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil.NOT_COMMITTED_HASH
import com.intellij.ui.components.JBLayeredPane
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowUi
import java.awt.Container
import javax.swing.JComponent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.util.createCoroutineScope
import com.android.studio.ml.vcs.FilteringPatchWriter
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.icons.AllIcons
import com.intellij.ide.ActivityTracker
import com.intellij.ide.HelpTooltip
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.diff.impl.patch.BinaryFilePatch
import com.intellij.openapi.diff.impl.patch.FilePatch
import com.intellij.openapi.diff.impl.patch.IdeaTextPatchBuilder
import com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.patch.CreatePatchCommitExecutor
import com.intellij.openapi.vcs.changes.patch.GitPatchWriter
import com.intellij.openapi.vcs.changes.patch.PatchWriter
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.vcs.log.impl.VcsProjectLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val NUM_SAMPLE_COMMIT_MESSAGES = 6

/**
 * Trailing Change-Id / Signed-off-by line to remove from a generated commit message.
 *
 * 需要移除的行
 */
internal val linesToRemovePattern = "\n(Change-Id: \\w+\\s*|Signed-off-by: .*)$".toRegex()

/**
 * With a before hash of b and an after hash of a, this yields "index b..a", written after the git
 * header of each binary patch.
 */
private fun getIndexHeader(beforeHash: String, afterHash: String) = "index $beforeHash..$afterHash"

/** Compute sha1 for change blobs, or [NOT_COMMITTED_HASH] when there is no content. */
private fun ByteArray?.getSha1(): String =
  if (this == null) NOT_COMMITTED_HASH else BlobIndexUtil.getSha1(this)

/**
 * If no notification group is registered under that id, the safe-call chain ends and no
 * notification is shown.
 */
private fun notify(project: Project, content: String, notificationType: NotificationType) {
  NotificationGroup.findRegisteredGroup("Gemini")
    ?.createNotification("Suggest commit message", content, notificationType)
    ?.notify(project)
}

/**
 * Unversioned files become changes with a null before revision, so they are treated as newly added
 * files.
 */
private fun CommitWorkflowUi.getChanges() =
  includedChanges + includedUnversionedFiles.map { Change(null, CurrentContentRevision(it)) }

/**
 * 获取提交信息 UI 中的 JBLoadingPanel
 */
private fun CommitMessageUi.getLoadingPanel() =
  (this as? JComponent)?.findChildOfType<JBLoadingPanel>()

/** Hide the default loading layer of the panel. */
private fun JBLoadingPanel.hideLoadingLayer() {
  // Only direct children of the loading panel are searched, and every component in the drag layer
  // of the first layered pane found is hidden.
  findChildOfType<JBLayeredPane>()?.let { layer ->
    layer.getComponentsInLayer(JBLayeredPane.DRAG_LAYER).forEach { c -> c.setVisible(false) }
  }
}

/**
 * A change is kept only if neither its before nor its after file is excluded; a missing revision
 * or file on one side does not exclude it.
 */
private fun AiExcludeService.isChangeIncluded(change: Change) =
  !isRevisionExcluded(change.beforeRevision) && !isRevisionExcluded(change.afterRevision)

/**
 * Comparing with true turns a null result, meaning no revision or no file, into false.
 */
private fun AiExcludeService.isRevisionExcluded(revision: ContentRevision?) =
  revision?.file?.let { file -> isFileExcluded(file.ioFile.toPath()) } == true

/**
 * 从一个组件的直接子组件中查找第一个类型为 [T] 的组件。
 */
private inline fun <reified T> Container.findChildOfType(): T? =
  components.firstOrNull { it is T } as T?

/**
 * Generates a commit message suggestion for a selected set of file changes.
 */
@Suppress("UnstableApiUsage")
class SuggestCommitMessageAction : AnAction() {

  // update runs on the event dispatch thread, where it reads the commit workflow UI and its
  // included changes.
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  // The checks run in order: hidden when the feature flag is off or the project or commit UI is
  // missing, shown as Stop while a job is stored under KEY, and otherwise enabled only when every
  // precondition holds.
  override fun update(event: AnActionEvent) {
    val project = event.project
    val commitWorkflowUi = event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)
    val commitWorkflowHandler = event.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER)

    val presentation = event.presentation
    if (!StudioBotFlags.instance.isCommitMessageSuggestionEnabled()
      || project == null
      || commitWorkflowUi == null
      || commitWorkflowHandler == null
    ) {
      presentation.isEnabledAndVisible = false
      return
    }

    // KEY is stored per project, so each project has at most one stored generation job, and while
    // it is stored the same button serves to cancel it.
    if (project.getUserData(KEY) != null) {
      presentation.icon = AllIcons.Actions.Cancel
      presentation.text = "Stop ${templateText}"
      return
    }
    enableRichTooltip(presentation)

    val bot = StudioBot.getInstance()
    val isGeminiAvailable = bot.isAvailable()
    val isContextSharingEnabled = bot.isContextAllowed(project)
    val isAmendMode = commitWorkflowHandler.amendCommitHandler.isAmendCommitModeSupported()
        && commitWorkflowHandler.amendCommitHandler.isAmendCommitMode
    // Amend mode counts only when the handler supports it and it is switched on.
    presentation.isEnabled = isGeminiAvailable && isContextSharingEnabled && !isAmendMode
      && commitWorkflowUi.getChanges().isNotEmpty()
    presentation.icon = templatePresentation.icon
    // The description names the first failing condition in the same order as the checks above, for
    // example amend mode is reported only once the model and context sharing are available.
    presentation.description = when {
      !isGeminiAvailable -> "Requires Gemini to be enabled"
      !isContextSharingEnabled -> "Requires Gemini context to be enabled"
      isAmendMode -> "Does not support amend"
      commitWorkflowUi.getChanges().isEmpty() -> "Needs at least one changed file selected"
      else -> templatePresentation.description
    }
  }

  // A click either cancels a running generation or starts a new one; the new job is registered
  // under KEY only after it has been launched.
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val commitWorkflowUi = event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) ?: return
    val commitMessageUi = commitWorkflowUi.commitMessageUi

    val loadingJob = project.getUserData(KEY)
    // A stored job that is no longer active does not count as running, so the click falls through
    // and starts a new generation.
    if (loadingJob?.job?.isActive == true) {
      loadingJob.job.cancel("User cancelled commit message generation")
      project.removeUserData(KEY)
      // On cancel the message box gets the text it held before generation started, not any partial
      // reply.
      hideLoadingPanel(commitMessageUi, loadingJob.oldLoadingText, loadingJob.oldCommitMessage)
      return
    }

    val changes = getFilteredChanges(commitWorkflowUi, project)
    if (changes.isEmpty()) {
      return
    }

    val oldCommitMessage = commitMessageUi.text
    // The box stays empty while generating; the saved text is written back if generation fails, is
    // cancelled or returns nothing.
    commitMessageUi.text = ""

    val loadingPanel = commitMessageUi.getLoadingPanel()
    val oldLoadingText = loadingPanel?.loadingText
    loadingPanel?.loadingText = "Generating commit message"
    commitMessageUi.startLoading()

    val job = commitWorkflowUi.createCoroutineScope().launch {
      // Starts as the old message, so a null result from generateSuggestion restores the original
      // text.
      var newCommitMessage = oldCommitMessage
      var throwable: Throwable? = null

      try {
        generateSuggestion(changes, project)?.let { newCommitMessage = it }
      }
      catch (t: Throwable) {
        throwable = t
      }
      finally {
        // KEY is cleared in finally so that a failure cannot leave the button stuck as Stop, and
        // bumping the activity tracker makes toolbars run update again.
        project.removeUserData(KEY)
        ActivityTracker.getInstance().inc()
      }

      // UI changes must run on the EDT, while the coroutine scope may run the generation
      // elsewhere.
      withContext(Dispatchers.EDT) {
        hideLoadingPanel(commitMessageUi, oldLoadingText, newCommitMessage)
      }

      // The caught failure is rethrown after the cleanup so the job still completes with it.
      throwable?.let { throw it }
    }

    project.putUserData(KEY, LoadingJob(job, oldLoadingText, oldCommitMessage))
  }

  // Returns an empty list when nothing is selected, when context sharing is off, or when every
  // change is excluded; the last two cases also raise a warning.
  private fun getFilteredChanges(commitWorkflow: CommitWorkflowUi, project: Project): List<Change> {
    val changes = commitWorkflow.getChanges()
    if (changes.isEmpty()) {
      return listOf()
    }
    val bot = StudioBot.getInstance()
    if (!bot.isContextAllowed(project)) {
      // update() already disables the action when Gemini context is not enabled.
      notify(project, "Gemini context is not enabled", NotificationType.WARNING)
      return listOf()
    }

    val aiExcludeService = bot.aiExcludeService(project)
    val filteredChanges = changes.filter { change -> aiExcludeService.isChangeIncluded(change) }
    if (filteredChanges.isEmpty()) {
      notify(project, "All selected files are excluded by .aiexclude files.", NotificationType.WARNING)
    }
    return filteredChanges
  }

  // Undoes the loading state set up in actionPerformed; oldLoadingText may be null when no loading
  // panel was found.
  private fun hideLoadingPanel(commitMessageUi: CommitMessageUi, oldLoadingText: String?, commitMessage: String) {
    commitMessageUi.text = commitMessage
    commitMessageUi.stopLoading()
    commitMessageUi.getLoadingPanel()?.let {
      it.hideLoadingLayer()
      it.loadingText = oldLoadingText
    }
  }

  /** Generates a commit message for the requested change. */
  private suspend fun generateSuggestion(changes: List<Change>, project: Project): String? {
    // A smart read action waits until indexing is done and holds the read lock that
    // buildChangeDiff requires; any failure there is logged and reported, and null leaves the old
    // message in place.
    val changeDiff = try {
      smartReadAction(project) { buildChangeDiff(changes, project) }
    }
    catch (ex: Throwable) {
      thisLogger().error("Unable to build change diff", ex)
      notify(project, "Unable to build change diff", NotificationType.ERROR)
      return null
    }

    if (changeDiff.isEmpty()) {
      notify(project, "Could not find a suitable change", NotificationType.WARNING)
      return null
    }

    // The examples block is added to the system prompt only when at least one sample message was
    // found.
    val sampleCommitMessages = getSampleCommitMessagesText(project)
    val examples = if (sampleCommitMessages.isEmpty()) {
      ""
    }
    else {
      "Here are few sample commit messages to follow their style:\n${sampleCommitMessages}"
    }

    // The instructions and examples go in the system message, while the diff alone forms the user
    // message.
    val promptText = "You are an experienced software engineer and efficient technical communicator.\n" +
      "Summarize the given diffs into a concise commit message.\n" +
      "Focus on specific changes.\n" +
      "Do NOT output names, e-mail addresses, or any other personally identifiable information if they are not explicitly in the diffs.\n" +
      "Do NOT output bug IDs or any other unique identifiers if they are not explicitly in the diff.\n" +
      "$examples\n" +
      "The diffs for the commit message are as follows:\n"

    val prompt = PromptBuilderImpl(project).apply {
      systemMessage { text(promptText, emptyList()) }
      userMessage { text(changeDiff, emptyList()) }
    }.build()

    // Make sure that user context sharing is enabled if the prompt uses any files as context.
    check(
      !prompt.messages.any { it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } || it is Prompt.ContextMessage && it.files.isNotEmpty() } ||
      StudioBot.getInstance().isContextAllowed(project)
    ) { "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context." }

    // The model's streamed reply pieces are joined in arrival order and CRLF line endings become
    // LF.
    return try {
      StudioBot.getInstance().model(project)
        .generateContent(prompt, GenerationConfig(1))
        .fold(StringBuilder()) { acc, content -> acc.append(content) }
        .toString()
        .replace("\r\n", "\n")
    }
    catch (ex: StatusRuntimeException) {
      // FAILED_PRECONDITION and INVALID_ARGUMENT are reported as an over-large change, while any
      // other status is shown by name.
      val message = when (ex.status) {
        Status.FAILED_PRECONDITION, Status.INVALID_ARGUMENT -> "The change is too large to be summarized by the ML model."
        else -> "Model error: ${ex.status}."
      }

      notify(project, message, NotificationType.WARNING)
      null
    }
    catch (ex: NoSuchElementException) {
      // Thrown if no data was received from the service.
      notify(project, "The model did not respond.", NotificationType.WARNING)
      null
    }
  }

  /**
   * Builds a unified diff in textual format of [changes].
   */
  @RequiresReadLock
  private fun buildChangeDiff(changes: List<Change>, project: Project): String {
    // Patches are built from changes whose binary after-revisions are size-limited, stripped of
    // version ids, written as a unified diff, and then binary patches get git headers and index
    // lines appended.
    val context = CommitContext()
    val baseDir = PatchWriter.calculateBaseDirForWritingPatch(project, changes)
    val patches = CreatePatchCommitExecutor.DefaultPatchBuilder(project)
      .buildPatches(baseDir, constrainBinaryChanges(changes), false, true)
    sanitizePatches(patches)
    val writer = FilteringPatchWriter()

    // The unified diff writer is followed by a separate loop over binary patches, which this step
    // does not write out.
    UnifiedDiffWriter.write(project, baseDir, patches, writer, "\n", context, null)

    // Binary files require special handling.
    patches.filterIsInstance<BinaryFilePatch>().forEach {
      GitPatchWriter.writeGitHeader(writer, baseDir, it, "\n")
      // A side with no content uses NOT_COMMITTED_HASH, so a newly added binary file gets that
      // value as its before hash.
      writer.write(getIndexHeader(it.beforeContent.getSha1(), it.afterContent.getSha1()))
      writer.write("\n")
    }

    return writer.toString()
  }

  /**
   * Finds binary changes in [changes] and wraps their [Change.afterRevision] in a [ConstrainedBinaryRevision], and returns the
   * resulting list of changes. Text changes are passed through untouched.
   */
  private fun constrainBinaryChanges(changes: List<Change>): List<Change> {
    // Stays null while all changes are text changes, so the passed-in list can be returned as-is.
    var result: MutableList<Change>? = null
    // For changes [text, binary, text], the copy is made at index 1 and only that entry is
    // replaced, so the returned list keeps size 3 and its order.
    for ((index, change) in changes.withIndex()) {
      val revision = change.afterRevision
      if (revision is ByteBackedContentRevision && IdeaTextPatchBuilder.isBinaryRevision(revision)) {
        if (result == null) {
          result = ArrayList(changes)
        }
        // Only the after revision is wrapped; the before revision and file status are passed
        // through unchanged.
        result[index] = Change(change.beforeRevision, ConstrainedBinaryRevision(revision), change.fileStatus)
      }
    }
    return result ?: changes
  }

  /**
   * Sanitizes the [patches] by nulling their [FilePatch.beforeVersionId] and [FilePatch.afterVersionId].
   */
  private fun sanitizePatches(patches: List<FilePatch>) {
    // Version ids are cleared in place before writing, so the diff headers carry no revision
    // identifiers.
    patches.forEach {
      it.beforeVersionId = null
      it.afterVersionId = null
    }
  }

  // For messages "a" and "b" the result is "==== Example commit message 1 ====\na\n==== Example
  // commit message 2 ====\nb\n====".
  private suspend fun getSampleCommitMessagesText(project: Project): String {
    val messages = getSampleCommitMessages(project)
    if (messages.isEmpty()) {
      return ""
    }
    val buf = buildString {
      for ((i, commitMessage) in messages.withIndex()) {
        append("==== Example commit message ${i + 1} ====\n")
        append(commitMessage).append('\n')
      }
      append("====")
    }
    return buf
  }

  // Suspends until the VCS log is ready, returns an empty list when it has no data manager, and
  // otherwise returns whatever the collector gathered while iterating the stored commits.
  private suspend fun getSampleCommitMessages(project: Project): List<String> {
    VcsProjectLog.waitWhenLogIsReady(project)
    val logManager = VcsProjectLog.getInstance(project)
    val dataManager = logManager.dataManager
    if (dataManager == null) {
      return listOf()
    }
    val commitDetailsGetter = dataManager.commitDetailsGetter
    val commitCollector = CommitMessageCollector(commitDetailsGetter)
    dataManager.storage.iterateCommits(commitCollector)
    return commitCollector.messages
  }

  // The shortcut row is added only when a keyboard shortcut is bound to the action.
  private fun enableRichTooltip(presentation: Presentation) {
    val helpTooltip = HelpTooltip()
    helpTooltip.setTitle(presentation.text)
    helpTooltip.setDescription(presentation.description)
    val keyboardShortcutText = KeymapUtil.getFirstKeyboardShortcutText(shortcutSet)
    if (keyboardShortcutText.isNotEmpty()) {
      helpTooltip.setShortcut(keyboardShortcutText)
    }
    presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, helpTooltip)
  }

  companion object {
    /**
     * Project user data key holding the running generation job; it is set by actionPerformed and
     * removed on cancel or when the coroutine finishes.
     */
    internal val KEY = Key<LoadingJob>("suggest.commit.message.action.job")
  }
}
