package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import java.nio.file.Path
import kotlin.io.path.readBytes
import org.jetbrains.compose.resources.decodeToImageBitmap

/** The image in this file, decoded; an image that can't be read or decoded is [LoadablePainter.Failed]. */
internal fun Path.loadPainterFrom(): LoadablePainter =
  try {
    val bytes = readBytes()
    LoadablePainter.Loaded(BitmapPainter(bytes.decodeToImageBitmap()), bytes)
  } catch (e: Exception) {
    LoadablePainter.Failed(e)
  }
