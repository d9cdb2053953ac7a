package com.android.studio.ml.bot.ui.compose.timeline.context

/** Keeps what the user put in the context drawer between queries. */
class ContextDrawerPersister private constructor() {
  companion object {
    @get:JvmName("sharedInstance")
    val instance: ContextDrawerPersister = ContextDrawerPersister()

    fun getInstance(): ContextDrawerPersister = instance
  }
}
