package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.ToolHandler

/** A read_url call, active or restored from the history. */
interface ReadUrlHandler : ToolHandler {
  val args: ReadUrlArgs
}
