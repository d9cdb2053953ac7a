// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.patch.BlobIndexUtil: Git's blob ids.
package com.intellij.openapi.vcs.changes.patch

import java.security.MessageDigest

object BlobIndexUtil {
  /** The id written for a side that has no content (an added or deleted file). */
  const val NOT_COMMITTED_HASH = "0000000000000000000000000000000000000000"

  /** The id Git gives [content] as a blob: the SHA-1 of "blob <size>\0" and the bytes. */
  @JvmStatic
  fun getSha1(content: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-1")
    digest.update("blob ${content.size}\u0000".toByteArray())
    return digest.digest(content).joinToString("") { "%02x".format(it) }
  }
}
