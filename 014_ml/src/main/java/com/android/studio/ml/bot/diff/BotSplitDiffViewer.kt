/*
 * Shows the base diff of a BotSimpleDiffRequest side by side and sends each replace and append of
 * a single change through a DiffViewerChangeAcceptor, which decides whether the platform edit
 * runs. On init the right document's file is tagged with KEY, so
 * BotSplitDiffViewerWritingAccessProvider treats it as read only. Accept-all first goes through
 * the acceptor, then applies every non-skipped change inside one named write command.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.intellij.diff.DiffContext
import com.intellij.diff.actions.impl.SetEditorSettingsAction
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleDiffChange
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.TextDiffViewerUtil.ToggleExpandByDefaultAction
import com.intellij.diff.util.Side
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import org.jetbrains.annotations.TestOnly

/** Marks the file of the right side of a [BotSplitDiffViewer] as read only. */
internal val KEY: Key<Boolean> = Key.create("botSplitDiffViewerWritingAccessProvider")

/**
 * A split diff viewer that applies changes through a [DiffViewerChangeAcceptor].
 * The file of the right side is marked with [KEY], so it is treated as read only.
 */
class BotSplitDiffViewer @TestOnly constructor(
  context: DiffContext,
  request: DiffRequest,
  injectedDiffViewerChangeAcceptor: DiffViewerChangeAcceptor? = null,
) : SimpleDiffViewer(context, (request as BotSimpleDiffRequest).baseDiff), BotDiffViewer {
  // An injected acceptor takes precedence; otherwise one is created from the context and the
  // viewer's contents.
  private val changeAcceptor = injectedDiffViewerChangeAcceptor
                               ?: DiffViewerChangeAcceptor.create(context, contents)

  // Passing null makes the viewer build its own acceptor.
  constructor(context: DiffContext, request: DiffRequest) : this(context, request, null)

  override fun onInit() {
    super.onInit()
    // If the right document has no backing file, nothing is marked and that file stays writable.
    FileDocumentManager.getInstance().getFile(Side.RIGHT.select(contents).document)?.putUserData(KEY, true)
  }

  // Only the expand toggle and the editor settings actions are kept.
  override fun createToolbarActions(): List<AnAction> =
    super.createToolbarActions()
      .filter { it is ToggleExpandByDefaultAction || it is SetEditorSettingsAction }

  // AcceptAllChangesAction enables itself from this answer.
  override fun canAcceptAllChanges(): Boolean = changeAcceptor.canAccept(Side.LEFT)

  override fun acceptAllChanges() {
    changeAcceptor.acceptAll {
      WriteCommandAction.writeCommandAction(this.project).withName(SmlBundle.message("sml.studiobot.diff.acceptAllChanges")).run<RuntimeException> {
        // Changes are applied from last to first so that replacing one does not shift the offsets
        // of those still pending; calling super bypasses the override below, so the acceptor is
        // not asked again for each change.
        this.diffChanges.asReversed().filterNot(SimpleDiffChange::isSkipped).forEach { super.replaceChange(it, Side.RIGHT) }
      }
    }
  }

  @RequiresWriteLock
  override fun replaceChange(change: SimpleDiffChange, sourceSide: Side) {
    // The platform edit runs only if the acceptor invokes the callback.
    if (!change.isValid) return
    changeAcceptor.accept(change.fragment, sourceSide) { super.replaceChange(change, sourceSide) }
  }

  @RequiresWriteLock
  override fun appendChange(change: SimpleDiffChange, sourceSide: Side) {
    if (!change.isValid) return
    changeAcceptor.accept(change.fragment, sourceSide) { super.appendChange(change, sourceSide) }
  }

  @TestOnly
  override fun performRediffInTests() {
    // Runs the rediff synchronously on the calling thread.
    performRediff(object : EmptyProgressIndicator() {}).run()
  }
}
