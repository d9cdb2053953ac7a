package com.google.aiplugin.mcp.tools

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.mcp.id
import com.google.aiplugin.mcp.toPromptFunction
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * The name the model calls an MCP tool by: the server's id and the tool's name, with characters
 * that function names may not hold turned into `_`, so tools of two servers do not clash.
 */
fun qualifiedName(tool: Tool, client: Client): String = "${id(client)}__${tool.name}".replace(Regex("[^A-Za-z0-9_.-]"), "_")

/** This tool as a function offered to the model, under its [qualifiedName]; null if its schema can't be converted. */
fun Tool.toPromptFunction(client: Client): Prompt.Function? = toPromptFunction()?.copy(name = qualifiedName(this, client))
