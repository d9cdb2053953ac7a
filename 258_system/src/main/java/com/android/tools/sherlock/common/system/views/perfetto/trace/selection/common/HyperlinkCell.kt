package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

/**
 * A cell that contains a clickable hyperlink to navigate to a specific target.
 */
data class HyperlinkCell(val displayText: String, val action: () -> Unit) { override fun toString() = displayText }
