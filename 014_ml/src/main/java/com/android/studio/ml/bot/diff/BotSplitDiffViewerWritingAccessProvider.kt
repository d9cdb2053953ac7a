package com.android.studio.ml.bot.diff

import com.intellij.openapi.editor.EditorBundle
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.WritingAccessProvider
import org.jetbrains.annotations.Nls

/**
 * A writing access provider that denies writing to the files marked with [KEY] by a [BotSplitDiffViewer].
 */
class BotSplitDiffViewerWritingAccessProvider : WritingAccessProvider() {

  override fun requestWriting(files: Collection<VirtualFile>): Collection<VirtualFile> {
    // Returns the files to deny, meaning only those marked with KEY. Files without the key are
    // allowed.
    return files.filter { it.getUserData(KEY) == true }
  }

  override fun isPotentiallyWritable(file: VirtualFile): Boolean {
    // A missing key (null) counts as writable.
    return file.getUserData(KEY) != true
  }

  @Nls
  override fun getReadOnlyMessage(): String {
    return EditorBundle.message("editing.viewer.hint")
  }
}
