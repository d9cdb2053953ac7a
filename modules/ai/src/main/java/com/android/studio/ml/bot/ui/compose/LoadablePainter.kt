package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.graphics.painter.Painter

/** An image that is being loaded for an attachment, or has been, or could not be. */
sealed interface LoadablePainter {
  data object Loading : LoadablePainter

  /** The loaded image: [painter] draws it, [imageBytes] are the bytes it was decoded from. */
  data class Loaded(val painter: Painter, val imageBytes: ByteArray) : LoadablePainter {
    override fun equals(other: Any?): Boolean =
      other is Loaded && painter == other.painter && imageBytes.contentEquals(other.imageBytes)

    override fun hashCode(): Int = 31 * painter.hashCode() + imageBytes.contentHashCode()
  }

  data class Failed(val throwable: Throwable) : LoadablePainter
}
