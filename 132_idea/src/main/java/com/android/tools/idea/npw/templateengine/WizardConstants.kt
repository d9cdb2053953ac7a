package com.android.tools.idea.npw.templateengine

import androidx.compose.ui.unit.dp

/** Sizes shared by the template engine's wizard steps. */
object WizardConstants {
  object ConfigureStepConstants {
    val rowSpace = 8.dp
    val labelColumnWidth = 120.dp
    val valueColumnWidth = 320.dp
  }
}
