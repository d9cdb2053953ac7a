package com.google.studiobot.agentsdk.tools

/** A provider that registers its tool classes by set, under the name the agent SDK's tools import. */
typealias AbstractToolsProvider = com.google.aiplugin.agents.tools.AbstractToolsProvider
