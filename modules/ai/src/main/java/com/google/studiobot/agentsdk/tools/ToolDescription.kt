package com.google.studiobot.agentsdk.tools

/** The tool annotation under the name the agent SDK's tools import. */
typealias ToolDescription = com.google.aiplugin.agents.tools.ToolDescription
