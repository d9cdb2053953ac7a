package com.android.studio.ml

/** The completions a model offered, best first, and the back end's own answer they came from (if any). */
class SmlCodeCompletionResponse(val suggestions: List<SmlCodeCompletionSample>, val response: Any?) {
  companion object {
    @JvmField val EMPTY = SmlCodeCompletionResponse(emptyList(), null)
  }
}
