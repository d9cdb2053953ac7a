/*
 * Runs a block as a write command and waits for smart mode if the project is indexing.
 */
package com.android.studio.ml.bot.parse

import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> JvmCodeFixer.smartWriteCommandAction(
  project: Project,
  block: () -> T
): T? {
  return coroutineScope {
    val service = DumbService.getInstance(project)
    // In dumb mode the coroutine suspends, and smartInvokeLater later runs SmartWriteRunnable,
    // which is given the continuation. Otherwise the block runs at once under blockingContext.
    if (service.isDumb) {
      // Wait for smart mode before running the write command.
      return@coroutineScope suspendCancellableCoroutine {continuation ->
        service.smartInvokeLater(SmartWriteRunnable(this@coroutineScope, continuation, project, block))
      }
    }

    return@coroutineScope blockingContext {
      return@blockingContext WriteCommandBlock(project, block).invoke()
    }
  }
}
