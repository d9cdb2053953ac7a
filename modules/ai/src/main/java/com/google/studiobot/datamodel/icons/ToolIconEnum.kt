package com.google.studiobot.datamodel.icons

/** The icons of the kinds of tool, under the name the agent SDK's payloads use. */
typealias ToolIconEnum = com.google.aiplugin.agents.BasicToolIcon
