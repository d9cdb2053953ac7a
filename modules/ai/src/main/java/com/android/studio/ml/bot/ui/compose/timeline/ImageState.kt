package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.LoadablePainter

/** Which of its three looks an image attachment's thumbnail has. */
internal enum class ImageState {
  Loading,
  Loaded,
  Failed;

  companion object {
    fun fromLoadablePainter(painter: LoadablePainter): ImageState =
      when (painter) {
        is LoadablePainter.Loading -> Loading
        is LoadablePainter.Loaded -> Loaded
        is LoadablePainter.Failed -> Failed
      }
  }
}
