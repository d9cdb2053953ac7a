// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFile.
package com.intellij.openapi.vfs

import java.nio.file.Path

/** A file or folder of a file system. */
abstract class VirtualFile {
  abstract val name: String

  /** The path, with '/' separators. */
  abstract val path: String

  abstract val isDirectory: Boolean

  abstract val parent: VirtualFile?

  abstract val children: Array<VirtualFile>

  abstract fun toNioPath(): Path

  /** A file is valid while it exists. */
  open val isValid: Boolean
    get() = java.nio.file.Files.exists(toNioPath())

  val nameSequence: CharSequence
    get() = name

  /** The name's part after the last dot, or null when it has none. */
  val extension: String?
    get() = name.substringAfterLast('.', "").ifEmpty { null }

  /** The file:// URL of [path]. */
  val url: String
    get() = "file://$path"

  private val userData = java.util.concurrent.ConcurrentHashMap<com.intellij.openapi.util.Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = userData[key] as T?

  fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  open var isWritable: Boolean = true

  /** Whether the file is on disk. */
  open fun exists(): Boolean = isValid

  /** The file's content. */
  open val inputStream: java.io.InputStream
    get() = java.nio.file.Files.newInputStream(toNioPath())

  /** Replaces the file's content with what is written; [requestor] names who writes. */
  open fun getOutputStream(requestor: Any?): java.io.OutputStream = java.nio.file.Files.newOutputStream(toNioPath())

  /** The file's bytes, read from disk now. */
  open fun contentsToByteArray(): ByteArray = java.nio.file.Files.readAllBytes(toNioPath())

  /** The file system the file belongs to (this host has the local one). */
  open val fileSystem: LocalFileSystem
    get() = LocalFileSystem.getInstance()

  override fun toString() = "VirtualFile($path)"

  companion object {
    /** The name of the property a rename changes. */
    const val PROP_NAME = "name"
  }
}
