package com.google.aiplugin.agents

import kotlinx.serialization.Serializable

/** A serializable object that represents a tool with no arguments. */
@Serializable object NoArgs
