package com.android.altlang.dap.core.session.ext

import com.intellij.openapi.vfs.VirtualFile

/** Finds where a variable of a stopped frame is shown inline: the lines of [VirtualFile] it occurs on. */
interface DapInlineValues {
  /** The 0-based lines of [file] near the 0-based [anchorLine] (the frame's line) on which [name] occurs. */
  fun linesFor(file: VirtualFile, name: String, anchorLine: Int): List<Int>
}
