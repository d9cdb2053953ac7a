package com.google.studiobot.agentsdk.tools

/** What a running tool call shows of itself ([T]: the data it shows). */
interface ToolCallPayload<T : Any>
