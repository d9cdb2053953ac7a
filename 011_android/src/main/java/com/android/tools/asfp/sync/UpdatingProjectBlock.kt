package com.android.tools.asfp.sync

import kotlinx.coroutines.coroutineScope

/**
 * Runs [action] in its own coroutine scope and returns its result.
 */
internal suspend fun <T> updatingProject(action: suspend () -> T): T =
  coroutineScope { action() }
