package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.runtime.mutableStateOf
import com.intellij.openapi.Disposable
import com.jediterm.terminal.TtyConnector
import kotlin.concurrent.thread

/**
 * The text of a shell command's terminal view ([columns] wide, [lines] shown at once): what its connector gives, read
 * as it comes, until the view is disposed.
 */
class TerminalState(val columns: Int, val lines: Int) : Disposable {
  private val content = mutableStateOf("")
  @Volatile private var connector: TtyConnector? = null

  /** Everything the terminal received so far. */
  val allText: String
    get() = content.value

  /** Reads [ttyConnector]'s output into this terminal (a connector already connected is left alone). */
  fun connect(ttyConnector: TtyConnector) {
    if (connector === ttyConnector) return
    connector = ttyConnector
    thread(isDaemon = true, name = "Terminal reader") {
      val buffer = CharArray(4096)
      while (connector === ttyConnector) {
        val read = ttyConnector.read(buffer, 0, buffer.size)
        if (read < 0) break
        content.value += String(buffer, 0, read)
      }
    }
  }

  /** Sends [text] (typed or pasted) to the connected process. */
  fun send(text: String) {
    connector?.write(text)
  }

  override fun dispose() {
    connector = null
  }
}
