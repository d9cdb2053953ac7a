package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import org.jetbrains.jewel.ui.icon.IconKey

/** An icon the chat shows by its Jewel [key] (a resource that does not ship shows as a placeholder shape). */
data class KeyedIcon(val key: IconKey) : KnownIcon
