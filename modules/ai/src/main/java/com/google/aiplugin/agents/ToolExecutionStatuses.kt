package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content

/** The agent's status of a tool run for the model's status of the same name (the model's misspelt IO one included). */
fun Content.FunctionCallResponse.Status.toToolExecutionStatus(): Response.ToolExecutionStatus =
  when (this) {
    Content.FunctionCallResponse.Status.ERR_IO_EXECPTION -> Response.ToolExecutionStatus.ERR_IO_EXCEPTION
    else -> Response.ToolExecutionStatus.valueOf(name)
  }
