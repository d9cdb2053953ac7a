package com.android.studio.ml.aida.transform

import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.prediction.FileHeader
import com.intellij.openapi.vfs.VirtualFile

/** The change from [before] to [after] of [file] as a unified diff (the next-edit prediction's diff builder). */
fun makeUnifiedDiff(file: VirtualFile, before: String, after: String): String =
  Diff.calculateDiff(before, after, FileHeader(file.path), FileHeader(file.path)).toString()
