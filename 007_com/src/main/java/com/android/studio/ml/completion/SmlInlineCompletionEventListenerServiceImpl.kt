package com.android.studio.ml.completion

import com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.studio.ml.metrics.CodeEditingAction
import com.android.studio.ml.metrics.SmlCodeEditedMetricsService
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import kotlinx.datetime.Clock

/**
 * Implementation of service that registers an [InlineCompletionEventListener] that records metrics,
 * shows hints, and takes other UI-specific actions.
 */
internal class SmlInlineCompletionEventListenerServiceImpl :
  SmlInlineCompletionEventListenerService {

  /**
   * Per-editor flag for whether the listener is already attached. The key object is also the lock
   * for every editor, so registrations across editors are serialized.
   */
  companion object {
    private val COMPLETION_EVENT_LISTENER_REGISTERED =
      Key<Boolean>("com.android.studio.ml.completion.COMPLETION_EVENT_LISTENER_REGISTERED")
  }

  /**
   * Safe to call on every completion request. The listener is added at most once per editor,
   * because the flag is set before the listener is added.
   */
  override fun ensureRegistered(editor: Editor) {
    // Check that listener isn't already registered.
    if (editor.getUserData(COMPLETION_EVENT_LISTENER_REGISTERED) == true) return

    // Get the editor's completion handler; log an error if there is none.
    val inlineCompletionHandler =
      InlineCompletion.getHandlerOrNull(editor)
        ?: run {
          // The flag stays unset on this path, so a later call for the same editor retries the
          // registration.
          thisLogger().error("Unable to get InlineCompletionHandler from editor")
          return
        }

    // Ensure editor has listener registered exactly once. Prevent race condition by using
    // synchronized block.
    synchronized(COMPLETION_EVENT_LISTENER_REGISTERED) {
      // Must check the value again inside the sync block to avoid a race condition.
      if (editor.getUserData(COMPLETION_EVENT_LISTENER_REGISTERED) == true) return

      // Mark the editor as having the listener registered.
      editor.putUserData(COMPLETION_EVENT_LISTENER_REGISTERED, true)
    }

    // Runs outside the lock. Only the thread that set the flag reaches this line, so a racing
    // caller never adds a second listener.
    inlineCompletionHandler.addEventListener(Listener(editor))
  }

  /**
   * Class responsible for reacting to completion events.
   *
   * Note that this is not a singleton since each instance holds a reference to its associated
   * editor.
   */
  private class Listener(private val editor: Editor) : InlineCompletionEventAdapter {
    private val clock = Clock.System

    /**
     * Set by onInsert and read by onHide, then reset in onShow and onHide. Each hide therefore
     * reports only its own session's acceptance.
     */
    private var isAccepted: Boolean = false

    /**
     * Flag indicating whether [InlineCompletionProvider]-related events within this class should be
     * recorded.
     *
     * Events are only handled when the current request comes from SML's
     * [InlineCompletionProvider].
     */
    private var currentRequestIsSmlProvider = true

    /**
     * Stores whether the request originated from the SML inline completion provider.
     *
     * See [currentRequestIsSmlProvider] for justification.
     */
    override fun onRequest(event: InlineCompletionEventType.Request) {
      // Overwritten on every request by an exact class match, so events after another provider's
      // request are ignored until the next SML request. The initial true means events before any
      // request are still handled.
      currentRequestIsSmlProvider = event.provider == SmlInlineCompletionProvider::class.java
    }

    /**
     * Handles logic when inline completion hint starts to appear.
     *
     * The following actions are performed:
     * - Reset [isAccepted] flag
     * - Call [SmlInlineCompletionMetricsService.recordVariantDisplayed] to record the shown variant
     * - Show the inlay hint
     */
    override fun onShow(event: InlineCompletionEventType.Show) {
      // Clears an acceptance left over from an earlier session that never reached onHide.
      if (!currentRequestIsSmlProvider) return
      isAccepted = false

      callRecordVariantDisplayedWithContext(event.variantIndex)
      SmlInlineCompletionInlayManager.show(editor)
    }

    override fun onVariantSwitched(event: InlineCompletionEventType.VariantSwitched) {
      if (!currentRequestIsSmlProvider) return
      // A switch counts as a display of the target variant, so each variant the user sees is
      // recorded.
      callRecordVariantDisplayedWithContext(event.toVariantIndex)
    }

    override fun onChange(event: InlineCompletionEventType.Change) {
      if (!currentRequestIsSmlProvider) return
      callRecordVariantDisplayedWithContext(event.variantIndex)
    }

    /**
     * Without a context the display is logged as an error and skipped, not recorded with partial
     * data.
     */
    private fun callRecordVariantDisplayedWithContext(variantIndex: Int) {
      val context = InlineCompletionContext.getOrNull(editor)
      if (context == null) {
        logger<Listener>().error("Could not get InlineCompletionContext")
        return
      }

      SmlInlineCompletionMetricsService.getInstance(editor)
        .recordVariantDisplayed(variantIndex, context, clock.now())
    }

    override fun onHide(event: InlineCompletionEventType.Hide) {
      if (!currentRequestIsSmlProvider) return
      SmlInlineCompletionInlayManager.hide()
      SmlInlineCompletionMetricsService.getInstance(editor)
        .recordCompletionHidden(clock.now(), isAccepted)
      isAccepted = false
    }

    /** Marks a flag indicating the current active suggestion has been accepted. */
    override fun onInsert(event: InlineCompletionEventType.Insert) {
      if (!currentRequestIsSmlProvider) return
      isAccepted = true

      // Record new code editing action in both action listeners.
      SmlCodeEditedMetricsService.getInstance().setCodeEditingAction(CodeEditingAction.AiCodeCompletion)
      AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_COMPLETION
      )
    }
  }
}
