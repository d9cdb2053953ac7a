package com.google.studiobot.agentsdk.tools

/** The arguments of a tool that takes none, under the name the agent SDK's tools import. */
typealias NoArgs = com.google.aiplugin.agents.NoArgs
