package com.google.studiobot.agentsdk.tools

/** Tools a provider offers together. */
typealias ToolSet = com.google.aiplugin.agents.ToolSet
