package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The icon the chat shows for a tool's kind; null for a kind it has no icon for. */
val ToolIcon.icon: KeyedIcon?
  get() = when (this) {
    BasicToolIcon.READ -> KeyedIcon(AgentCoreIconsCompose.ToolCalls.preview)
    BasicToolIcon.LIST -> KeyedIcon(AllIconsKeys.Nodes.Folder)
    BasicToolIcon.SEARCH -> KeyedIcon(AllIconsKeys.Actions.Search)
    BasicToolIcon.EDIT -> KeyedIcon(AllIconsKeys.Actions.Edit)
    BasicToolIcon.DELETE -> KeyedIcon(AllIconsKeys.General.Delete)
    BasicToolIcon.EXECUTE -> KeyedIcon(AllIconsKeys.Actions.Execute)
    BasicToolIcon.WEB -> KeyedIcon(AllIconsKeys.General.Web)
    BasicToolIcon.KNOWLEDGE -> KeyedIcon(AllIconsKeys.General.Information)
    BasicToolIcon.MCP -> KeyedIcon(AllIconsKeys.Webreferences.Server)
    else -> null
  }

/** The colour of a collapsed tool call's title: the theme's secondary text. */
val StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor: Color
  @Composable get() = JewelTheme.globalColors.text.info
