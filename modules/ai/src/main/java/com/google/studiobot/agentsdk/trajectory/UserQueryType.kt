package com.google.studiobot.agentsdk.trajectory

/** Who asked a query: the user, or a parent agent of a sub-agent. */
enum class UserQueryType { DEFAULT, SUB_AGENT }
