package com.android.tools.lightbuild.private_.api

import com.android.cli.charflinger.TerminalStream
import com.android.cli.charflinger.render.TerminalStreamWriter
import com.android.cli.charflinger.render.TerminalStreamWriterType
import com.android.tools.lightbuild.private_.api.progress.ProgressSession
import java.io.Console
import java.io.OutputStream

/** Creates a [LumeTerminal] instance appropriate for the current terminal */
fun createLumeTerminal(plain: Boolean): LumeTerminal {
  // Plain output wins over terminal detection; when not in a terminal, progress is printed as
  // lines rather than drawn in place.
  return if (plain) CharflingerLumeTerminal(plainOutput) else if (inTerminal())
    CharflingerLumeTerminal(liveOutput) else CharflingerLumeTerminal.printingProgressAsLines(lineOutput)
}

/** Returns whether we're running in an interactive terminal */
private fun inTerminal(): Boolean {
  // Console.isTerminal is looked up reflectively as not every JDK has it
  val console = System.console() ?: return false
  // Without a console the output is never interactive; the true fallback applies only when a
  // console exists but isTerminal can't be looked up or called.
  return try {
    val isTerminal = Console::class.java.getMethod("isTerminal")
    isTerminal.invoke(console) as Boolean
  } catch (e: Throwable) {
    // just assume it's a real terminal
    true
  }
}

/** A [TerminalStream] that's rendered as raw text without any ANSI escape sequences */
private val plainOutput by lazy { plainStream(CurrentSystemOut) }

/** A [ProgressSession] that draws an interactive display on the current system output */
private val liveOutput by lazy { ProgressSession(CurrentSystemOut) }

/** A [TerminalStream] for printing progress as lines, with the cursor made visible */
private val lineOutput by lazy { lineStream(CurrentSystemOut) }

/** Creates a [TerminalStream] for [out] that's rendered as raw text */
fun plainStream(out: OutputStream): TerminalStream {
  return TerminalStream(TerminalStreamWriter(out, TerminalStreamWriterType.RAW), Int.MAX_VALUE)
}

/** Creates a [TerminalStream] for [out] that's rendered with ANSI escape sequences */
fun interactiveStream(out: OutputStream): TerminalStream {
  return TerminalStream(TerminalStreamWriter(out, TerminalStreamWriterType.TTY), Int.MAX_VALUE)
}

/** Creates an [interactiveStream] for [out] and makes the cursor visible */
fun lineStream(out: OutputStream): TerminalStream {
  val terminalStream = interactiveStream(out)
  // Written straight to out, so a cursor left hidden by an earlier progress display reappears
  // before this stream renders anything.
  out.write("\u001b[?25h".toByteArray())
  return terminalStream
}

/**
 * Adds a shutdown hook that attempts to restore the cursor visibility in case of a ctrl-C whilst it
 * was hidden by the progress display, unless [plain] is true, in which case we don't alter the
 * cursor.
 */
fun LumeTerminal.addCursorResetShutdownHook(plain: Boolean = false) {
  // Non-interactive or plain output never had its cursor hidden, so no escape sequence is added to
  // it at exit.
  if (!plain && info.outputInteractive) {
    // Goes through System.out at shutdown, as the stream used by the display may no longer be
    // usable then.
    Runtime.getRuntime().addShutdownHook(Thread { print("\u001b[?25h") })
  }
}
