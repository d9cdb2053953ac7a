package com.android.tools.profiler.core

import java.util.concurrent.CancellationException

/** Undo steps registered while a device is set up, run newest first by [run]; each runs once. */
class CleanupTasks {
  private val tasks = ArrayDeque<suspend () -> Unit>()

  fun add(task: suspend () -> Unit) = synchronized(tasks) { tasks.addLast(task) }

  operator fun plusAssign(task: suspend () -> Unit) = add(task)

  /** Runs every task, even after one fails, then throws the first failure. */
  suspend fun run() {
    var failure: Exception? = null
    while (true) {
      val task = synchronized(tasks) { tasks.removeLastOrNull() } ?: break
      try {
        task()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        failure?.addSuppressed(e) ?: run { failure = e }
      }
    }
    failure?.let { throw it }
  }
}
