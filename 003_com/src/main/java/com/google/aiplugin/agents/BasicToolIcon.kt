package com.google.aiplugin.agents

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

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
  MCP;

  /** The kind's icon in the chat's tool calls (no art ships: each shows as a placeholder shape). */
  val icon: KeyedIcon
    get() = "icons/agents/toolCalls/${name.lowercase()}.svg".let { KeyedIcon(IntelliJIconKey(it, it, BasicToolIcon::class.java)) }
}
