// Stand-in for the ext service's GenerateAnswersRequest message (com.google.idea.blaze.ext): a chat question and the
// session it continues ("" for a new one), built as protobuf messages are.
package com.google.idea.blaze.ext

class GenerateAnswersRequest private constructor(val text: String, val sessionId: String) {
  class Builder internal constructor() {
    private var text = ""
    private var sessionId = ""

    fun setText(text: String): Builder = apply { this.text = text }

    fun setSessionId(sessionId: String): Builder = apply { this.sessionId = sessionId }

    fun build(): GenerateAnswersRequest = GenerateAnswersRequest(text, sessionId)
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
