package com.google.studiobot.agentsdk.harness

/** The tokens a model request used. */
typealias TokenUsageMetadata = com.android.tools.idea.studiobot.TokenUsageMetadata
