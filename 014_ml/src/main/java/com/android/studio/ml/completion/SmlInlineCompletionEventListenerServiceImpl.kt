package com.android.studio.ml.completion

import com.android.studio.ml.completion.SmlInlineCompletionProvider.SmlInlineCompletionElement
import com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.studio.ml.metrics.CodeEditingAction
import com.android.studio.ml.metrics.SmlCodeEditedMetricsService
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import kotlinx.datetime.Clock

@Suppress("UnstableApiUsage")
internal class SmlInlineCompletionEventListenerServiceImpl :
  SmlInlineCompletionEventListenerService {
  /**
   * Double-checked: a cheap unlocked read first, then a second check under the lock, so an editor
   * gets at most one Listener.
   */
  override fun ensureRegistered(editor: Editor) {
    // Early exit if editor has been registered (unsynchronized check)
    if (editor.getUserData(COMPLETION_EVENT_LISTENER_REGISTERED) == true) {
      return
    }

    // To ensure editor has been registered, we need to get the handler to ensure it has been
    // correctly setup
    val handler =
      InlineCompletion.getHandlerOrNull(editor)
        ?: run {
          Logger.getInstance(SmlInlineCompletionEventListenerServiceImpl::class.java)
            .error("Unable to get InlineCompletionHandler from editor")
          // Returns before the flag is set, so a later call retries the registration.
          return
        }

    // If it has, need to set a value such that it has been registered; and we register the correct
    // listener.

    // Synchronize on the key, such that we're ensured a single listener is registered.
    synchronized(COMPLETION_EVENT_LISTENER_REGISTERED) {
      // If the handler has been marked as registered, exit early
      if (editor.getUserData(COMPLETION_EVENT_LISTENER_REGISTERED) == true) {
        return
      }

      // Set the flag for future users
      editor.putUserData(COMPLETION_EVENT_LISTENER_REGISTERED, true)
    }

    // Register the listener
    handler.addEventListener(Listener())
  }

  companion object {
    /**
     * One shared key serves as both user-data key and lock, so registration is serialized across
     * all editors.
     */
    private val COMPLETION_EVENT_LISTENER_REGISTERED =
      Key<Boolean>(
        "com.android.studio.ml.completion.COMPLETION_EVENT_LISTENER_REGISTERED"
      )
  }

  /**
   * One instance per editor. isAccepted records whether the suggestion shown since the last onShow
   * was inserted.
   */
  private class Listener : InlineCompletionEventAdapter {
    private val clock = Clock.System

    /**
     * Reset on every show and hide, so one suggestion's acceptance never carries into the next.
     */
    private var isAccepted = false

    override fun onShow(event: InlineCompletionEventType.Show) {
      isAccepted = false

      when (val element = event.element) {
        is SmlInlineCompletionElement -> {
          SmlInlineCompletionMetricsService.getInstance()
            .recordCompletionShown(element, clock.now())
        }
        else -> {
          // Elements of other types are logged and not recorded as shown.
          Logger.getInstance(Listener::class.java)
            .error("Only SmlInlineCompletionElement should be used; found ${event.element::class.java}")
        }
      }
    }

    /**
     * Reports whatever onInsert set since the last onShow, then clears it.
     */
    override fun onHide(event: InlineCompletionEventType.Hide) {
      SmlInlineCompletionMetricsService.getInstance()
        .recordCompletionHidden(clock.now(), wasAccepted = isAccepted)
      isAccepted = false
    }

    override fun onInsert(event: InlineCompletionEventType.Insert) {
      isAccepted = true
      // Insertion is reported to both code-editing metrics paths.
      SmlCodeEditedMetricsService.getInstance()
        .setCodeEditingAction(CodeEditingAction.AiCodeCompletion)

      AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_COMPLETION
      )
    }
  }
}
