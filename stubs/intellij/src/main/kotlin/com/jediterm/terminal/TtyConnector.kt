// Stand-in for JediTerm's com.jediterm.terminal.TtyConnector: the connection of a terminal view to a process.
package com.jediterm.terminal

interface TtyConnector {
  /** Reads the process's output into [buffer]; -1 once it has ended. */
  fun read(buffer: CharArray, offset: Int, length: Int): Int

  fun write(string: String)
}
