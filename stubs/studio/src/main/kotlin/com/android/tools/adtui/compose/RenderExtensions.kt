// Stand-in for the IDE's adtui getDefaultRenderExtensions: the Markdown renderer extensions the IDE adds (none here).
package com.android.tools.adtui.compose

import org.jetbrains.jewel.markdown.extensions.MarkdownRendererExtension
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

@Suppress("UNUSED_PARAMETER")
fun getDefaultRenderExtensions(markdownStyling: MarkdownStyling): List<MarkdownRendererExtension> = emptyList()
