package com.google.aiplugin.agents

/** Runs one call of a tool, with the arguments and context the tool created it with. */
interface ToolHandler {
  suspend fun handle(): Response =
    Response.error("This tool has no handler.", Response.ToolExecutionStatus.ERROR_OCCURRED)
}
