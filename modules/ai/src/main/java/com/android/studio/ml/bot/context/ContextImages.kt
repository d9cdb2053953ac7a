package com.android.studio.ml.bot.context

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.loadPainterFrom
import java.nio.file.Path

/** The image at [path], read and decoded now (a context provider shares it as it is). */
internal fun loadablePainterLoaded(path: Path): State<LoadablePainter> = mutableStateOf(path.loadPainterFrom())
