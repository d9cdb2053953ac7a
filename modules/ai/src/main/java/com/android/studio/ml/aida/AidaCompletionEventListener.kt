package com.android.studio.ml.aida

import com.android.studio.ml.SmlCodeCompletionEventListener

/** The AIDA provider's listener for inline completion events. */
object AidaCompletionEventListener : SmlCodeCompletionEventListener {
  fun getInstance(): AidaCompletionEventListener = this
}
