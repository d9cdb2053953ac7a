/*
 * Holds the required keyword list for a material symbol search, with no default.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.aiplugin.agents.tools.ToolArgument

data class FindMaterialSymbolsArgs(
    @ToolArgument(description = "One or more keywords to search for material symbols.")
    val keywords: List<String>

)
