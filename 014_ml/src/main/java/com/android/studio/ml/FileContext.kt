package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * The FileContext represents the contextual information about a file that may be needed for
 * Studiobot.
 *
 * @param file is the file in context
 * @param lang the language for the MimeType
 */
data class FileContext internal constructor(
  val file: VirtualFile, val lang: MimeType, val caretInfos: List<CaretInfo>,
) {
  /**
   * When no range is given, selectionRange defaults to EMPTY_RANGE, meaning a caret with no
   * selection.
   */
  data class CaretInfo(
    val offset: Int, val selectionRange: TextRange = TextRange.EMPTY_RANGE
  ) {
    fun hasSelection(): Boolean {
      // This compares against EMPTY_RANGE by equality, not by length, so an empty range at a
      // nonzero offset counts as a selection.
      return selectionRange != TextRange.EMPTY_RANGE
    }
  }

  fun hasSelection(): Boolean {
    return caretInfos.any { it.hasSelection() }
  }

  /**
   * An empty caret list is taken to mean the file is not open in any editor.
   */
  fun isOpenInEditor(): Boolean {
    return caretInfos.isNotEmpty()
  }

  /**
   * Get the file's content.
   *
   * This will read from the in-memory Document if one is available and fall back to
   * reading from disk otherwise.
   *
   * Note: The caller must hold a read lock.
   */
  @RequiresReadLock
  fun content(): String {
    // The in-memory Document comes first, so unsaved edits are included. The disk fallback decodes
    // the bytes as UTF-8, replacing malformed sequences.
    return FileDocumentManager.getInstance().getDocument(file)?.text
      ?: file.contentsToByteArray().decodeToString()
  }
}
