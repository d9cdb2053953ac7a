/*
 * DiffViewerChangeAcceptor decides whether a side of a two-file diff may receive changes, and
 * wraps the viewer's accept callbacks. create picks LoggingAcceptor when the diff context has both
 * a project and a TransformSession, and PassThroughAcceptor otherwise. Both run
 * setAiCodeGeneration before the caller's callback. The logging variant also records accept events
 * in the session, making partial accepts undoable through the UndoManager.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.toAcceptAllEvent
import com.android.studio.ml.toAcceptPartEvent
import com.intellij.diff.DiffContext
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.util.Side
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface DiffViewerChangeAcceptor {
  /** Returns whether the left or right side can be accepted. */
  fun canAccept(side: Side): Boolean

  /**
   * Accepts the [lineFragment] as a partial accept from the side declared by [sourceSide] and takes
   * the appropriate action, calling [doAccept].
   */
  fun accept(lineFragment: LineFragment, sourceSide: Side, doAccept: () -> Unit)

  /** Accepts all changes and takes the appropriate action, calling [doAcceptAll]. */
  fun acceptAll(doAcceptAll: () -> Unit)

  /**
   * Logs the partial accepts to the TransformSession and registers them as undoable actions.
   */
  private class LoggingAcceptor(
    private val project: Project,
    private val transformSession: TransformSession,
    private val virtualFiles: List<VirtualFile>
  ) : DiffViewerChangeAcceptor {
    // This runs at construction, so create throws IllegalArgumentException if the session has no
    // displayed result. Every later event refers to the result displayed at that moment.
    private val displayedTransformResult =
      requireNotNull(transformSession.displayedResult()) {
        "No displayed result in the TransformSession!"
      }

    // virtualFiles holds exactly two entries, and Side.select picks the first for the left side
    // and the second for the right.
    override fun canAccept(side: Side) =
      side.select(virtualFiles).let { it.isWritable && it.isValid }

    override fun accept(lineFragment: LineFragment, sourceSide: Side, doAccept: () -> Unit) {
      // lineFragment refers to the document on sourceSide, but the PARTIAL_ACCEPT will be applied
      // to the other side.
      val destinationDocumentSide = sourceSide.other()
      val destinationVirtualFile = destinationDocumentSide.select(virtualFiles)
      val destinationSideLineFragment = lineFragment.normalize(sourceSide)
      // Inside one write command, redo adds the event and the action is registered with the
      // UndoManager so undo removes it. Only then do setAiCodeGeneration and doAccept run, so the
      // event is already recorded.
      WriteCommandAction.writeCommandAction(project).run<Nothing> {
        val undoableAction =
          UndoablePartialAcceptAction(
            destinationVirtualFile,
            destinationSideLineFragment
          )
        undoableAction.redo()
        UndoManager.getInstance(project).undoableActionPerformed(undoableAction)
        setAiCodeGeneration()
        doAccept()
      }
    }

    // Unlike a partial accept, this event is added outside a write command and is not registered
    // as undoable.
    override fun acceptAll(doAcceptAll: () -> Unit) {
      transformSession.addTransformResultEvent(
        displayedTransformResult.toAcceptAllEvent()
      )
      setAiCodeGeneration()
      doAcceptAll()
    }

    private inner class UndoablePartialAcceptAction(
      virtualFile: VirtualFile,
      lineFragment: LineFragment,
    ) : BasicUndoableAction() {
      /**
       * The event is built once, so undo and redo remove and add the same instance.
       */
      private val event =
        displayedTransformResult.toAcceptPartEvent(virtualFile, lineFragment)

      override fun undo() {
        transformSession.removeTransformResultEvent(event)
      }

      override fun redo() {
        transformSession.addTransformResultEvent(event)
      }
    }
  }

  private class PassThroughAcceptor(private val virtualFiles: List<VirtualFile>) :
    DiffViewerChangeAcceptor {
    /**
     * Unlike LoggingAcceptor, this checks that the file is in the local file system rather than
     * whether it is writable, and it records no session events.
     */
    override fun canAccept(side: Side) =
      side.select(virtualFiles).let { it.isInLocalFileSystem && it.isValid }

    override fun accept(lineFragment: LineFragment, sourceSide: Side, doAccept: () -> Unit) {
      setAiCodeGeneration()
      doAccept()
    }

    override fun acceptAll(doAcceptAll: () -> Unit) {
      setAiCodeGeneration()
      doAcceptAll()
    }
  }

  companion object {
    fun create(diffContext: DiffContext, contents: List<DocumentContent>): DiffViewerChangeAcceptor {
      val fileDocumentManager = FileDocumentManager.getInstance()
      // Contents whose document has no backing file are dropped. A diff with one in-memory side
      // therefore yields one file and fails the check below.
      val virtualFiles =
        contents.mapNotNull {
          fileDocumentManager.getFile(it.document)
        }
      require(virtualFiles.size == 2) {
        "Must supply exactly two virtual files: one for each side of the diff!"
      }
      val project =
        diffContext.project
          ?: return PassThroughAcceptor(virtualFiles) // no logging if the project is gone
      val transformSession = diffContext.getUserData(TransformSession.KEY)

      return if (transformSession != null) {
        LoggingAcceptor(project, transformSession, virtualFiles)
      } else {
        PassThroughAcceptor(virtualFiles)
      }
    }
  }
}
