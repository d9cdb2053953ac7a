/*
 * Marks copied text as coming from a code chunk: the base language of the chunk goes onto the
 * clipboard under its own data flavor, alongside the plain text block. Only chunks whose base
 * language has a CodeFixer produce this data.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.parse.CodeFixer
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import java.awt.datatransfer.DataFlavor
import java.io.Serializable

class CodeChunkTransferableData private constructor(
  val originalLanguage: MimeType,
) : TextBlockTransferableData, Serializable {
  override fun getFlavor() = FLAVOR

  companion object {
    val FLAVOR = DataFlavor(CodeChunkTransferableData::class.java, "class CodeChunkTransferableData")

    /**
     * Returns null when the chunk has no language or when CodeFixer has no instance for its base
     * type, so callers attach no extra data.
     */
    fun forCodeChunk(chunk: SmlConversation.CodeChunk): CodeChunkTransferableData? {
      return chunk.language
        ?.base
        ?.takeIf { language -> CodeFixer.getInstance(language) != null }
        ?.let { language -> CodeChunkTransferableData(language) }
    }
  }
}
