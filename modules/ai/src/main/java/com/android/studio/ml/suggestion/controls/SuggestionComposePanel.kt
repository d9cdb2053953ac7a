package com.android.studio.ml.suggestion.controls

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel

/** The Compose panel of a suggestion's inlay; [configure] sees the panel as it is made. */
internal fun SuggestionComposePanel(configure: ComposePanel.() -> Unit = {}, content: @Composable () -> Unit): ComposePanel =
  ComposePanel().apply {
    isOpaque = false
    configure()
    setContent(content)
  }
