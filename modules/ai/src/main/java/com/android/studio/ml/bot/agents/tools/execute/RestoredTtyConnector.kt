package com.android.studio.ml.bot.agents.tools.execute

import com.jediterm.terminal.TtyConnector

/** A terminal connection that gives a finished command's output, [outputString], once; what is typed goes nowhere. */
class RestoredTtyConnector(outputString: String) : TtyConnector {
  private val output = outputString.reader()

  override fun read(buffer: CharArray, offset: Int, length: Int): Int = output.read(buffer, offset, length)

  override fun write(string: String) {}
}
