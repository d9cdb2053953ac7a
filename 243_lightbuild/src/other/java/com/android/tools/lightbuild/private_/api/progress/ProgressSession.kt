package com.android.tools.lightbuild.private_.api.progress

import com.android.cli.charflinger.MutableState
import com.android.cli.charflinger.Section
import com.android.cli.charflinger.Session
import com.android.cli.charflinger.Terminable
import com.android.cli.charflinger.TerminalStream
import com.android.tools.lightbuild.private_.api.interactiveStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

// The progress session doesn't immediately open a terminal stream session. It opens it in a lazy
// manner once a progress task actually starts and then closes it as soon as the last task ends.
internal class ProgressSession(out: OutputStream) {

  val stream: TerminalStream = interactiveStream(out)

  private var progresses: Int = 0
  private var open: Open? = null

  private class Open(
      val session: Session,
      val log: Section,
      val rows: Section,
      val finished: CountDownLatch,
      val thread: Thread,
  )

  /**
   * Reference counted: only the first open starts a terminal session.
   */
  @Synchronized
  fun open() {
    if (progresses == 0) {
      open = start()
    }
    progresses++
  }

  /**
   * Must pair with an earlier open; an extra close fails on the null session. The last close
   * releases the session thread and waits for it to end while still holding the lock.
   */
  @Synchronized
  fun close() {
    progresses--
    if (progresses > 0) return
    val closing = open!!
    open = null
    closing.finished.countDown()
    closing.thread.join()
  }

  /**
   * Returns false when no session is open, so the caller can print some other way.
   */
  @Synchronized
  fun println(block: Terminable.() -> Unit): Boolean {
    val session = open ?: return false
    session.log.println(block)
    return true
  }

  @Synchronized
  fun draw() {
    open?.log?.println {}
  }

  /**
   * Only valid while a session is open.
   */
  @Synchronized
  fun addRow(block: Terminable.() -> Unit) {
    open!!.rows.println(block)
  }

  @Synchronized
  fun <T> mutableStateOf(value: T): MutableState<T> = open!!.session.mutableStateOf(value)

  // Opens a terminal session (and its session thread) and returns once fully initialized.
  private fun start(): Open {
    var started: Open? = null
    val opened = CountDownLatch(1)
    val finished = CountDownLatch(1)
    val sessionThread =
        thread(name = THREAD_NAME, isDaemon = true) {
          stream.session {
            try {
              val log = section(stream)
              val rows = section(stream)
              started = Open(this, log, rows, finished, Thread.currentThread())
            } finally {
              // Counting down in finally means the caller never hangs if creating a section
              // throws; started then stays null and the error below is raised.
              opened.countDown()
            }
            // Keeps the session open until the last close.
            finished.await()
          }
        }
    opened.await()
    return started ?: error("Progress session on ${sessionThread.name} failed to open")
  }

  companion object {
    const val THREAD_NAME = "Lightbuild progress"
  }
}
