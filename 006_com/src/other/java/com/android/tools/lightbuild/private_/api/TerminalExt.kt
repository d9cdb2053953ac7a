package com.android.tools.lightbuild.private_.api

import com.android.cli.charflinger.TerminalStream
import com.android.cli.charflinger.render.TerminalStreamWriter
import com.android.cli.charflinger.render.TerminalStreamWriterType
import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import java.io.OutputStream

/**
 * Creates a [LumeTerminal]: plain output when [plain] is set, otherwise a
 * Mordant terminal.
 */
public fun createLumeTerminal(plain: Boolean): LumeTerminal = if (plain) {
  CharflingerLumeTerminal(plainOutput)
} else {
  // Colour level and interactivity are fixed here, not detected.
  MordantLumeTerminal(
    Terminal(
      ansiLevel = AnsiLevel.ANSI256,
      interactive = true,
    )
  )
}

/**
 * Built once, on first plain use, and shared by every plain terminal.
 */
private val plainOutput: TerminalStream by lazy { plainStream(CurrentSystemOut) }

/**
 * Creates a [TerminalStream] that writes raw to [out] with unbounded width.
 */
public fun plainStream(out: OutputStream): TerminalStream = TerminalStream(
  writer = TerminalStreamWriter(out, TerminalStreamWriterType.RAW),
  consoleWidth = Int.MAX_VALUE,
)

/**
 * Registers a JVM shutdown hook that restores the cursor.
 *
 * Does nothing in plain mode or when the output is not interactive.
 */
public fun LumeTerminal.addCursorResetShutdownHook(plain: Boolean = false) {
  // Skipped where the escape sequence would land in plain or redirected output; each call
  // registers another hook.
  if (plain || !info.outputInteractive) return
  // Show the cursor again on exit.
  Runtime.getRuntime().addShutdownHook(Thread { print("\u001B[?25h") })
}
