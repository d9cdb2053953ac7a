package com.google.studiobot.datamodel.models

/** A model's call of the tool [name], with its arguments as a JSON object. */
data class ToolCall(val id: String, val name: String, val args: String)
