package com.android.studio.ml.vcs.action

import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision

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
      } else if (delegate is CurrentContentRevision) {
        // Larger working-copy files yield only their first LARGE_FOR_CONTENT_LOADING bytes, so the
        // result is a truncated prefix. Larger files of other revisions yield null.
        file.inputStream.use { input -> input.readNBytes(FileUtilRt.LARGE_FOR_CONTENT_LOADING) }
      } else {
        null
      }
    }
}
