// Stand-in for JediTerm's com.jediterm.terminal.TtyConnector: the connection of a terminal view to a process.
package com.jediterm.terminal

interface TtyConnector {
  fun write(string: String)
}
