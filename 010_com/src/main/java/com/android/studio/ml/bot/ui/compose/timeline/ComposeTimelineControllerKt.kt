@file:JvmName("ComposeTimelineControllerKt")

package com.android.studio.ml.bot.ui.compose.timeline

const val MAX_ATTACHMENT_SIZE_MB = 25

/**
 * Binary megabytes: 25 * 1024 * 1024 = 26,214,400 bytes.
 */
private const val MAX_ATTACHMENT_SIZE = MAX_ATTACHMENT_SIZE_MB * 1024 * 1024

private const val TITLE_TARGET_LENGTH = 80

/**
 * Trims [text] and, if it is longer than the target title length, cuts it at the last
 * whitespace near that length, or at the target length if there is none.
 */
internal fun extractTitle(text: String): String {
  val trimmed = text.trim()
  if (trimmed.length <= TITLE_TARGET_LENGTH) return trimmed
  var whiteSpaceIndex = -1
  // Scanning starts at index 81, so a cut title can be up to 81 characters long.
  for (i in minOf(TITLE_TARGET_LENGTH + 1, trimmed.length - 1) downTo 1) {
    if (trimmed[i].isWhitespace()) {
      whiteSpaceIndex = i
      break
    }
  }
  return if (whiteSpaceIndex > 0) trimmed.take(whiteSpaceIndex) else trimmed.take(TITLE_TARGET_LENGTH)
}
