package com.android.studio.ml

import java.util.EventListener

/** Hears what becomes of inline completions (shown, accepted ...), for the model provider's metrics. */
interface SmlCodeCompletionEventListener : EventListener {
  /** Hands [event] to the method of its kind; a listener overrides those it hears. */
  fun handleEvent(event: SmlCodeCompletionEvent) =
    when (event) {
      is SmlCodeCompletionEvent.CompletionDisplayed -> onCompletionDisplayed(event)
      is SmlCodeCompletionEvent.CompletionRevisionInfo -> onCompletionRevisionInfo(event)
    }

  fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {}

  fun onCompletionRevisionInfo(event: SmlCodeCompletionEvent.CompletionRevisionInfo) {}
}
