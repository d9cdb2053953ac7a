/*
 * Tracks the file edits an agent proposed and lets the user review, accept or roll them back
 * inside the IDE. setChanges fills the list, opens inline diff sessions for files already open,
 * and subscribes to editor-opened and document-changed events. Through those events, opening a
 * file starts its inline diff and editing a file re-parses its chunks. Each AgentChange keeps
 * range markers paired with the original text of each chunk and rebuilds its pending chunks from
 * them. The statuses recorded there feed summarizeForPrompt, and clear must be called to release
 * both listeners.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.session.SuggestionControlSession
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.messages.MessageBusConnection

/**
 * Keeps drawer state in Compose snapshot collections, so UI that reads changes, inlineDiffSessions
 * or a change's status recomposes when they change.
 */
class AgentChangesDrawerState(val project: Project) {

  // The changes to be shown in the drawer
  val changes = mutableStateListOf<AgentChange>()

  // Holds the suggestion control sessions for each change
  val inlineDiffSessions = mutableStateMapOf<AgentChange, SuggestionControlSession>()

  /**
   * Connection for the editor-opened subscription; it is replaced on every setChanges call and
   * disconnected in clear.
   */
  private var messageBusConnection: MessageBusConnection? = null
  /**
   * Parent disposable of the document listener; disposing it unregisters that listener.
   */
  private var listenerDisposable: Disposable? = null

  /**
   * The listeners are restarted on each call, and the previous connection and disposable are
   * released first, so repeated calls do not stack subscribers.
   */
  fun setChanges(newChanges: List<AgentChange>) {
    changes.clear()
    changes.addAll(newChanges)
    showDiffsForOpenFiles()
    startOpenFileListener()
    startFileChangeListener()
  }

  /**
   * Stops both listeners after disposing every inline session; setChanges starts them again.
   */
  fun clear() {
    changes.clear()
    cancelDiffSessions()
    listenerDisposable?.let { Disposer.dispose(it) }
    messageBusConnection?.disconnect()
  }

  /**
   * Keeps only changes whose status is UNDECIDED; ACCEPTED, REJECTED and ALL_DECIDED ones leave
   * the list.
   */
  fun clearDecidedChanges() {
    changes.removeAll { it.status != AgentChange.Status.UNDECIDED }
  }

  /**
   * The session is disposed before the map and list entries are dropped, so its inline controls go
   * away with the change; status is left as it is.
   */
  fun removeChange(change: AgentChange) {
    inlineDiffSessions[change]?.let { Disposer.dispose(it) }
    inlineDiffSessions.remove(change)
    changes.remove(change)
  }

  fun cancelDiffSessions() {
    inlineDiffSessions.values.forEach { Disposer.dispose(it) }
    inlineDiffSessions.clear()
  }

  fun reviewAllChanges() {
    // Iterates a snapshot, so every change present at the start is reviewed even if the list
    // changes meanwhile.
    changes.toList().forEach { reviewChange(it) }
  }

  /**
   * Chunks are refreshed first; with pending chunks the file is opened and the fileOpened listener
   * starts the inline diff, otherwise a side-by-side diff of the stored texts is shown.
   */
  fun reviewChange(change: AgentChange) {
    change.updateChunks()
    if (change.proposedChunks.isNotEmpty()) {
      openFileForChange(change)
    } else {
      openSideBySideDiff(change)
    }
  }

  fun acceptAllChanges() {
    // Iterate over a copy, since accepting a change removes it from the list
    changes.toList().forEach { acceptChange(it) }
  }

  /**
   * Accepting leaves the document text as it is; it only marks the status and drops the session
   * and the list entry.
   */
  fun acceptChange(change: AgentChange) {
    change.status = AgentChange.Status.ACCEPTED
    inlineDiffSessions[change]?.let { Disposer.dispose(it) }
    inlineDiffSessions.remove(change)
    changes.remove(change)
  }

  fun rollbackChange(change: AgentChange) {
    change.updateChunks()
    // Without a document nothing is reverted and the change keeps its status and place.
    val document = change.file.findDocument() ?: return
    // Reverting from the highest start offset down keeps earlier chunks' offsets valid: with
    // chunks at 10 and 50, undoing 50 first cannot shift the chunk at 10.
    change.proposedChunks.keys.sortedByDescending { it.rangeMarker.startOffset }.forEach {
      it.revertCommittedChange(document, project)
    }
    change.status = AgentChange.Status.REJECTED
    removeChange(change)
  }

  fun rollbackAllChanges() {
    // Iterate over a copy, since rolling back a change removes it from the list
    changes.toList().forEach { rollbackChange(it) }
  }

  private fun startOpenFileListener() {
    // The new connection is made before the old one is disconnected and then stored.
    val messageBusConnection = project.messageBus.connect()
    this.messageBusConnection?.disconnect()
    this.messageBusConnection = messageBusConnection

    messageBusConnection.subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
          // singleOrNull yields null when zero or several changes target the file, so no diff
          // opens in either case.
          val change = changes.singleOrNull { it.file == file } ?: return
          openInlineDiff(change)
        }
      },
    )
  }

  private fun startFileChangeListener() {
    listenerDisposable?.let { Disposer.dispose(it) }
    listenerDisposable = Disposer.newDisposable()

    // The multicaster reports edits in every document; only those whose file matches exactly one
    // change are handled.
    EditorFactory.getInstance()
      .eventMulticaster
      .addDocumentListener(
        object : DocumentListener {
          override fun documentChanged(event: DocumentEvent) {
            val file = FileDocumentManager.getInstance().getFile(event.document)
            val change = changes.singleOrNull { it.file == file } ?: return
            // Every edit re-parses the chunks, and a change whose chunks are all gone is removed
            // without its status being changed.
            change.updateChunks()
            if (change.proposedChunks.isEmpty()) {
              // No pending chunks are left, so drop the change from the drawer
              removeChange(change)
            }
          }
        },
        listenerDisposable!!,
      )
  }

  private fun showDiffsForOpenFiles() {
    val editorManager = FileEditorManager.getInstance(project)

    changes.toList().forEach { change ->
      if (editorManager.isFileOpen(change.file)) {
        // The file is already open, so show the inline diff right away
        WriteCommandAction.runWriteCommandAction(project) { openInlineDiff(change) }
      }
    }
  }

  @RequiresEdt
  private fun openFileForChange(change: AgentChange) {
    WriteCommandAction.runWriteCommandAction(project) {
      FileEditorManager.getInstance(project).openFile(change.file)
    }
  }

  @RequiresEdt
  private fun openInlineDiff(change: AgentChange) {
    // Only undecided changes get an inline session.
    if (change.status != AgentChange.Status.UNDECIDED) return

    change.updateChunks()

    val existingSession = inlineDiffSessions[change]
    if (existingSession != null) {
      // A session whose control is still visible is reused; any other session is disposed and
      // replaced.
      if (existingSession.activeControl?.isVisible == true) {
        // Session already active, visible and valid --> abort
        return
      } else {
        // Session active, but invalid --> dispose existing session and start new one
        Disposer.dispose(existingSession)
      }
    }

    val document = change.file.findDocument() ?: return

    // Builds one diff chunk per pending chunk from the marker's current range and the saved
    // original text, so the session sees present document positions.
    val anchoredDiffChunks =
      change.proposedChunks.keys.map {
        AnchoredDiffChunk.forCommittedChange(
          document,
          it.rangeMarker.textRange,
          it.originalContent,
        )
      }

    // The callbacks mark one chunk ACCEPTED or REJECTED in proposedChunks, accept or roll back the
    // whole change, or re-parse the chunks.
    val suggestionControl =
      startSuggestionSessionAndGetListener(
        change.file,
        anchoredDiffChunks,
        project,
        { chunk -> change.proposedChunks[chunk] = AgentChange.Status.ACCEPTED },
        { chunk -> change.proposedChunks[chunk] = AgentChange.Status.REJECTED },
        { acceptChange(change) },
        { rollbackChange(change) },
        {
          change.updateChunks()
          // If the new parsed chunks were all accepted, treat the change as all accepted
          if (change.proposedChunks.isEmpty()) {
            acceptChange(change)
          }
        },
      ) ?: return
    // Reached only when a session was started; otherwise nothing is stored.
    inlineDiffSessions[change] = suggestionControl
  }

  // Shows the old and new text side by side in a diff viewer
  fun openSideBySideDiff(change: AgentChange) {
    // Uses the stored texts rather than the document, so it works even when no chunks could be
    // parsed.
    val contentFactory = DiffContentFactory.getInstance()
    val oldContent = contentFactory.create(project, change.oldText, change.file)
    val newContent = contentFactory.create(project, change.newText, change.file)

    val request = SimpleDiffRequest("Diff: ${change.file.name}", oldContent, newContent, "Before", "After")
    DiffManager.getInstance().showDiff(project, request)
  }

  fun summarizeForPrompt(): String? {
    // Null when nothing is pending lets callers omit the section; otherwise summaries are
    // separated by a blank line.
    return if (changes.isEmpty()) {
      null
    } else {
      changes.toList().joinToString("\n\n") { it.summarizeForPrompt() }
    }
  }

  class AgentChange(
    val file: VirtualFile,
    val oldText: String,
    val newText: String,
    val relativePath: String,
  ) {

    /**
     * summarizeForPrompt treats ALL_DECIDED the same as UNDECIDED.
     */
    enum class Status {
      UNDECIDED,
      ACCEPTED,
      REJECTED,
      ALL_DECIDED,
    }

    var status by mutableStateOf(Status.UNDECIDED)
    val proposedChunks = mutableStateMapOf<AnchoredDiffChunk, Status>()
    /**
     * Set to false once updateChunks finds no pending chunks; nothing here sets it back to true.
     */
    var rollbackAvailable: Boolean by mutableStateOf(true)

    /**
     * Pairs each chunk's range marker with its original text; updateChunks rebuilds proposedChunks
     * from this map, since it clears proposedChunks each time.
     */
    val rangeMarkers = mutableStateMapOf<RangeMarker, String>()

    // Initializes - parse the file and find the diff chunks
    init {
      // Without a document the change starts with no chunks, so the next updateChunks sets
      // rollbackAvailable to false.
      val document = file.findDocument()
      if (document != null) {
        proposedChunks.clear()

        val chunks = document.getAnchoredDiffChunksForCommittedChange(oldText)
        proposedChunks.putAll(chunks.associateWith { Status.UNDECIDED })
        proposedChunks.keys.forEach { rangeMarkers[it.rangeMarker] = it.originalContent }
      }
    }

    /**
     * Rebuilds the pending chunks from the saved markers. For example, a marker at 10..40 whose
     * chunk was ACCEPTED, one at 60..61 and one at 80..120 whose chunk was REJECTED leave only the
     * last, now UNDECIDED.
     */
    fun updateChunks() {
      val document = file.findDocument()

      if (document != null) {
        val currentChunkStatuses = proposedChunks.toMap()

        proposedChunks.clear()
        val newChunks = mutableListOf<AnchoredDiffChunk>()

        rangeMarkers.toMap().forEach { (rangeMarker, savedText) ->
          if (!rangeMarker.isValid) {
            rangeMarkers.remove(rangeMarker)
            return@forEach
          }

          var chunk: AnchoredDiffChunk? = null
          // A range of length zero or one counts as no longer holding a change, and its marker is
          // dropped.
          if (rangeMarker.textRange.length > 1) {
            val currentRangeChunk =
              currentChunkStatuses.keys.singleOrNull { it.rangeMarker.textRange == rangeMarker.textRange }
            if (
              currentRangeChunk != null && currentChunkStatuses[currentRangeChunk] == Status.ACCEPTED
            ) {
              // Dropping the marker keeps an accepted chunk from coming back on later updates.
              rangeMarkers.remove(rangeMarker)
            } else {
              chunk =
                AnchoredDiffChunk.forCommittedChange(document, rangeMarker.textRange, savedText)
            }
          } else {
            rangeMarkers.remove(rangeMarker)
          }
          if (chunk != null) {
            newChunks.add(chunk)
          }
        }
        proposedChunks.putAll(newChunks.associateWith { Status.UNDECIDED })
      }

      // Also runs when the document is missing, in which case the chunks were left untouched.
      if (proposedChunks.isEmpty()) {
        rollbackAvailable = false
      }
    }

    /** Describes which parts of this change the user accepted and which were rolled back */
    fun summarizeForPrompt(): String {
      val filename = file.name
      return when (status) {
        Status.ACCEPTED -> "The change proposed to $filename was accepted by the user."
        Status.REJECTED ->
          "The change proposed to $filename was rejected by the user and has been rolled back."
        Status.UNDECIDED,
        Status.ALL_DECIDED -> {
          // For undecided changes, an empty map or one with no REJECTED chunk reads as fully
          // accepted, and undecided chunks are listed as accepted.
          val chunks = proposedChunks.toMap()
          // Check whether any chunk was rejected
          val noneRejected = chunks.none { it.value == Status.REJECTED }
          if (noneRejected) {
            "The change proposed to $filename was accepted by the user."
          } else {
            val rejected = chunks.filter { it.value == Status.REJECTED }.map { it.key }
            val accepted = chunks.filter { it.value != Status.REJECTED }.map { it.key }
            """
              Some of the changes proposed to $filename were accepted by the user, but others were rejected and rolled back.

              Accepted changes:
              ${accepted.joinToString("\n") { it.summarizeForPrompt() }}

              Rejected (rolled-back) changes:
              ${rejected.joinToString("\n") { it.summarizeForPrompt() }}
            """
              .trimIndent()
          }
        }
      }
    }

    /**
     * Writes a chunk as diff lines: original content "a\nb" and new content "c" give "- a\n- b\n+
     * c".
     */
    private fun AnchoredDiffChunk.summarizeForPrompt(): String {
      return this@summarizeForPrompt.originalContent.lines().joinToString("\n") { "- $it" } +
        "\n" +
        this@summarizeForPrompt.newContent.lines().joinToString("\n") { "+ $it" }
    }
  }
}
