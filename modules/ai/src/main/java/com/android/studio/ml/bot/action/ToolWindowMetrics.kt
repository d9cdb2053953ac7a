package com.android.studio.ml.bot.action

import java.awt.Point

/** The chat tool window's size in pixels and its place on the screen, which the recent chats popup sizes itself by. */
data class ToolWindowMetrics(val width: Int, val height: Int, val locationOnScreen: Point)
