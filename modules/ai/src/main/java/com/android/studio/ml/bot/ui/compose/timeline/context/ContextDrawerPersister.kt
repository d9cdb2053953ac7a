package com.android.studio.ml.bot.ui.compose.timeline.context

import com.intellij.openapi.project.Project

/** Keeps what the user put in the context drawer between queries. */
class ContextDrawerPersister private constructor() {
  companion object {
    @get:JvmName("sharedInstance")
    val instance: ContextDrawerPersister = ContextDrawerPersister()

    fun getInstance(): ContextDrawerPersister = instance
  }

  /**
   * Drops the kept attachments whose files are gone before a query is sent. This persister keeps none between runs
   * (each chat session's drawer holds its attachments in memory, in ContextDrawerState), so there is none to drop.
   */
  @Suppress("UNUSED_PARAMETER")
  fun removeInvalidAttachments(project: Project) = Unit
}
