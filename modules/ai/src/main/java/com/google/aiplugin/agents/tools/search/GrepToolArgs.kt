package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.Serializable

/** The arguments of [GrepTool]: the regular expression searched for. */
@Serializable
data class GrepToolArgs(val pattern: String)
