package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** A file a plan step changed, as the step lists it, with the lines added and deleted when they are known. */
data class AffectedFile(
  val path: Path,
  val virtualFile: VirtualFile?,
  val name: String,
  val icon: KnownIcon,
  val addedLinesCount: Int = 0,
  val deletedLinesCount: Int = 0,
)
