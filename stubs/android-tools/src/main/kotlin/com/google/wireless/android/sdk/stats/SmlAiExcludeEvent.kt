// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlAiExcludeEvent: what an .aiexclude rule
// blocked (a field left unset is null), with a builder in the protobuf style.
package com.google.wireless.android.sdk.stats

data class SmlAiExcludeEvent(val pasteBlocked: Boolean?, val intentionActionBlocked: Boolean?, val passiveActionBlocked: Boolean?, val contextBlocked: Boolean?) {
  class Builder {
    private var pasteBlocked: Boolean? = null
    private var intentionActionBlocked: Boolean? = null
    private var passiveActionBlocked: Boolean? = null
    private var contextBlocked: Boolean? = null

    fun setPasteBlocked(value: Boolean) = apply { pasteBlocked = value }
    fun setIntentionActionBlocked(value: Boolean) = apply { intentionActionBlocked = value }
    fun setPassiveActionBlocked(value: Boolean) = apply { passiveActionBlocked = value }
    fun setContextBlocked(value: Boolean) = apply { contextBlocked = value }
    fun build() = SmlAiExcludeEvent(pasteBlocked, intentionActionBlocked, passiveActionBlocked, contextBlocked)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
