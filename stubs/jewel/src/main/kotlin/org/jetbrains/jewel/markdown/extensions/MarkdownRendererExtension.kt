// Stand-in for Jewel's MarkdownRendererExtension: an extension of the Markdown renderer (for example tables); the
// stand-in renderer has none built in, so extensions are only handed along.
package org.jetbrains.jewel.markdown.extensions

interface MarkdownRendererExtension
