package com.google.studiobot.agentsdk.tools

/** A tool, under the name the agent SDK's tools import (the agent framework's tool, with its payload's storage). */
typealias Tool<Args> = com.google.aiplugin.agents.Tool<Args>
