/*
 * Carries a free-text icon query and an output format that falls back to "compose" when omitted.
 * The format string is not checked here.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.aiplugin.agents.tools.ToolArgument

data class MaterialIconSearchArgs(
    @ToolArgument(description = "The description of the material icon to search for.")
    val query: String,
    @ToolArgument(
        description = "The desired output format. 'compose' for Compose ImageVector or 'xml' for Android Vector Drawable. Defaults to 'compose'."
    )
    val format: String = "compose",
)
