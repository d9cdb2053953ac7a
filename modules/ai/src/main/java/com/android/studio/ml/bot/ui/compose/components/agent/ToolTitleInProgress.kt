package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * A tool call's icon (if any) and title while it is still being worked out ([initializing]: the title shows
 * dimmed, as a collapsed call's does) or once it is settled.
 */
@Composable
fun ToolIconAndTitle(key: IconKey?, title: String, initializing: Boolean, modifier: Modifier = Modifier) {
  ToolIconAndTitle(icon = key, title = title, collapsed = initializing, modifier = modifier)
}

