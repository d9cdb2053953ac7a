package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.jewel.ui.component.Typography

/** The onboarding pages' large heading: the first heading's style at [fontSize]. */
@Composable
fun Typography.customHeader(fontSize: TextUnit): TextStyle = h1TextStyle().copy(fontSize = fontSize)
