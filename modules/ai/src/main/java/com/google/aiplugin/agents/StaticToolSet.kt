package com.google.aiplugin.agents

/** The set [id] of a fixed list of [tools]. */
@Suppress("FunctionName")
fun StaticToolSet(id: ToolSetId, tools: List<Tool<*>>): ToolSet = ToolSet(id, tools)
