package com.google.studiobot.datamodel.agents

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** How an agent runs: its model calls and retries. */
typealias RunConfig = com.google.aiplugin.agents.RunConfig

/** Whether a model request that failed with [cause] on its [attempt]th retry (from 0) is tried again: an I/O failure,
 *  up to the run's retries; a cancellation never. */
fun shouldRetryGenerateContent(runConfig: RunConfig, cause: Throwable, attempt: Long): Boolean =
  cause !is CancellationException && cause is IOException && attempt < runConfig.maxRetries
