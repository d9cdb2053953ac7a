package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext

/**
 * State passed to every Command.perform; it only holds values and has no behaviour.
 */
open class Environment constructor(
  /** The project in play. */
  val project: Project,
  /** The history of queries. */
  val queryHistory: List<QueryHistoryEntry>,
  /** Coroutine context of the EDT dispatcher. */
  val edtDispatcher: CoroutineContext,
  /** Response mode in use. */
  val responseMode: ResponseMode,
) {
}
