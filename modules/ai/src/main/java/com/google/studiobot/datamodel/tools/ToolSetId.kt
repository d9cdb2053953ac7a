package com.google.studiobot.datamodel.tools

/** The kinds of tool a provider offers. */
typealias ToolSetId = com.google.aiplugin.agents.ToolSetId
