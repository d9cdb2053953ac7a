package com.android.studio.ml

import org.intellij.lang.annotations.Language

/**
 * Data class to hold information for rich tooltips.
 *
 * @param tierName The name of the tier (e.g., "Gemini Code Assist Standard").
 * @param descriptionMarkdown A Markdown description of the tier.
 */
data class TierTooltipData(val tierName: String, @get:Language("Markdown") val descriptionMarkdown: String)
