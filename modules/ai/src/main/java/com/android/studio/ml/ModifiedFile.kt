/*
 * New files are named by a path, while edited and deleted ones point at an existing virtual file;
 * only new and edited files carry citations.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.vfs.VirtualFile

/** A file a transform creates, edits or deletes, with its content afterwards. */
sealed class ModifiedFile {
  abstract val newContent: String

  class NewFile(val path: String, override val newContent: String, val citations: List<Citation> = emptyList()) : ModifiedFile()

  class EditedFile(val virtualFile: VirtualFile, override val newContent: String, val citations: List<Citation> = emptyList()) :
    ModifiedFile()

  class DeletedFile(val virtualFile: VirtualFile) : ModifiedFile() {
    /**
     * A deleted file has no content afterwards.
     */
    override val newContent: String
      get() = ""
  }
}
