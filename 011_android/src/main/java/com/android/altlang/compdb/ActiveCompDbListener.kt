package com.android.altlang.compdb

import com.intellij.util.messages.Topic

/** Project-level notification of changes to the active compilation database. */
interface ActiveCompDbListener {
  fun activeCompDbChanged(result: SynthesisResult)

  companion object {
    // @JvmField exposes TOPIC as a plain static field, so Java callers skip the Companion
    // accessor.
    @JvmField
    @Topic.ProjectLevel
    val TOPIC: Topic<ActiveCompDbListener> =
      Topic(ActiveCompDbListener::class.java)
  }
}
