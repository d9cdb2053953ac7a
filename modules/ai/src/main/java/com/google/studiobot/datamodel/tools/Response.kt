package com.google.studiobot.datamodel.tools

/** The result of a tool call: the agent framework's response. */
typealias Response = com.google.aiplugin.agents.Response

/** How a tool call ended. */
typealias ToolExecutionStatus = com.google.aiplugin.agents.Response.ToolExecutionStatus
