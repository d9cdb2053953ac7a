package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.Disposable
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/** Application service: the one thread on which the chat parses the code blocks of answers, in order. */
class CodeParsingThreadProvider : Disposable {
  val codeParsingSingleThreadDispatcher: ExecutorCoroutineDispatcher =
    Executors.newSingleThreadExecutor { Thread(it, "Chat code parsing").apply { isDaemon = true } }.asCoroutineDispatcher()

  override fun dispose() = codeParsingSingleThreadDispatcher.close()
}
