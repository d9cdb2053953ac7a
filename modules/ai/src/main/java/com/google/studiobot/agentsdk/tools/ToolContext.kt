package com.google.studiobot.agentsdk.tools

/** What a tool call works with, under the name the agent SDK's tools import. */
typealias ToolContext = com.google.aiplugin.agents.tools.ToolContext
