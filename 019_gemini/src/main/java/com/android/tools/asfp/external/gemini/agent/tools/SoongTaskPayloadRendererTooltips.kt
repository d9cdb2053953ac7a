/*
 * Provides a composable that draws the fixed scroll-to-bottom tooltip text.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.component.Text

internal object SoongTaskPayloadRendererTooltips {

  internal val scrollToBottom: @Composable () -> Unit = { Text("Scroll to Bottom") }
}
