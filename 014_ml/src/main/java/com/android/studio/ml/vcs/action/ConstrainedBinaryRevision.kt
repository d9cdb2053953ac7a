package com.android.studio.ml.vcs.action

import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision

/**
 * Safe revision that won't read more than [FileUtilRt.LARGE_FOR_CONTENT_LOADING] bytes into memory
 * when fetching byte contents.
 */
internal class ConstrainedBinaryRevision(private val delegate: ByteBackedContentRevision) :
  ByteBackedContentRevision by delegate {

  /**
   * Returns null when the file has no virtual file, without asking the delegate.
   */
  override fun getContentAsBytes() =
    delegate.file.virtualFile?.let { file ->
      if (file.length <= FileUtilRt.LARGE_FOR_CONTENT_LOADING) {
        delegate.contentAsBytes
      } else {
        // Larger files yield only their first LARGE_FOR_CONTENT_LOADING bytes, so the result is a
        // truncated prefix.
        file.inputStream.use { input -> input.readNBytes(FileUtilRt.LARGE_FOR_CONTENT_LOADING) }
      }
    }
}
