package com.google.aiplugin.agents

/** The icon shown beside a tool call in the chat. */
interface ToolIcon

/** The icons of the built-in kinds of tool. */
enum class BasicToolIcon : ToolIcon {
  READ,
  LIST,
  SEARCH,
  EDIT,
  DELETE,
  EXECUTE,
  WEB,
  KNOWLEDGE,
  MCP,
}
