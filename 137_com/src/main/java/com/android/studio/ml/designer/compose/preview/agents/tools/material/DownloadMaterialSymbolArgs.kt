/*
 * Holds the arguments for downloading one material symbol. Size, name and ext have no defaults and
 * must be given, while settings defaults to empty, which adds no axis segment.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.aiplugin.agents.tools.ToolArgument

/**
 * buildUrl adds the leading colon to settings when it is missing, so the colon is optional in
 * practice.
 */
data class DownloadMaterialSymbolArgs(
    @ToolArgument(
        description = "Optional settings for the icon's variable axes (FILL, wght, GRAD, opsz, ROND), " +
                "e.g., ':FILL@1,ROND@100'. Leave empty if default settings are desired. " +
                "If provided, should start with a colon, e.g., ':FILL@1'."
    ) val settings: String = "",

    @ToolArgument(description = "The size of the icon in dp, e.g., '24'. Mandatory.")
    val size: Int,

    @ToolArgument(description = "The name of the material symbol, e.g., 'home'. Mandatory.")
    val name: String,

    @ToolArgument(
        description = "The file extension: 'kt' for Compose ImageVector or " +
                "'xml' for Android Vector Drawable. Mandatory."
    ) val ext: String
)
