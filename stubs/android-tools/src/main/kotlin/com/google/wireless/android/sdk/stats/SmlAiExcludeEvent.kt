// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlAiExcludeEvent: what an .aiexclude rule
// blocked (a field left unset is null), with a builder in the protobuf style.
package com.google.wireless.android.sdk.stats

data class SmlAiExcludeEvent(val pasteBlocked: Boolean?, val intentionActionBlocked: Boolean?, val passiveActionBlocked: Boolean?) {
  class Builder {
    private var pasteBlocked: Boolean? = null
    private var intentionActionBlocked: Boolean? = null
    private var passiveActionBlocked: Boolean? = null

    fun setPasteBlocked(value: Boolean) = apply { pasteBlocked = value }
    fun setIntentionActionBlocked(value: Boolean) = apply { intentionActionBlocked = value }
    fun setPassiveActionBlocked(value: Boolean) = apply { passiveActionBlocked = value }
    fun build() = SmlAiExcludeEvent(pasteBlocked, intentionActionBlocked, passiveActionBlocked)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
