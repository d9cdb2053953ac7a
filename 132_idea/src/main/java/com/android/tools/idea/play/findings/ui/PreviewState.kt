package com.android.tools.idea.play.findings.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Where an image preview is: loading, shown (with its encoded bytes), or failed. */
internal sealed interface PreviewState {
  object Loading : PreviewState

  class Loaded(val bytes: ByteArray, val bitmap: ImageBitmap) : PreviewState

  object Error : PreviewState
}
