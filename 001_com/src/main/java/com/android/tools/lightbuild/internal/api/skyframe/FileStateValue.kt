package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyValue

/** SkyValue representing the observed state of a file. */
data class FileStateValue(
  /** Path of the file. */
  val filePath: String,

  /** Whether the file exists at the recorded path. */
  val exists: Boolean,

  /** SHA-256 digest of the regular file's contents. Absent if the file does not exist. */
  val sha256Digest: String? = null,
) : SkyValue {

  companion object {
    /**
     * Only regular files get a digest, and exists is always true here.
     */
    fun regularFile(filePath: String, digest: String): FileStateValue =
      FileStateValue(filePath = filePath, exists = true, sha256Digest = digest)

    /**
     * The digest stays null, so a missing file never carries one.
     */
    fun nonExistent(filePath: String): FileStateValue =
      FileStateValue(filePath = filePath, exists = false)
  }
}
