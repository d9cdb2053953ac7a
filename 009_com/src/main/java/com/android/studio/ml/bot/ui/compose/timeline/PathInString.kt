/*
 * Holds a file path found inside a string, with its start and end offsets.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import java.io.File

internal data class PathInString(val start: Int, val end: Int, val file: File, val fileNameOnly: Boolean)
