package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit

// What the reference chip drawing (ReferenceChipRendering) reads in its own form.

/** The box around a path. */
internal val Path.bounds: Rect
  get() = getBounds()

/** A text size in pixels at this density. */
internal fun Density.toPx(unit: TextUnit): Float = unit.toPx()
