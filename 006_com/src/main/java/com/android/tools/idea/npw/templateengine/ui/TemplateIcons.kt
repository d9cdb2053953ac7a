package com.android.tools.idea.npw.templateengine.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.file.Files

/** The thumbnail of [item]'s template for the light or [isDark] theme, or null when it has none or it cannot be read. */
internal fun loadIconImageBitmap(item: TemplateGalleryItem.Renderable, isDark: Boolean): ImageBitmap? {
  val file = (if (isDark) item.definition.darkThumbnail else null) ?: item.definition.thumbnail ?: return null
  return runCatching { org.jetbrains.skia.Image.makeFromEncoded(Files.readAllBytes(file)).toComposeImageBitmap() }.getOrNull()
}
