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

  /** The file with symbolic links resolved; null when it cannot be. */
  open val canonicalFile: VirtualFile?
    get() = runCatching { fileSystem.findFileByNioFile(toNioPath().toRealPath()) }.getOrNull()

  abstract val children: Array<VirtualFile>

  abstract fun toNioPath(): Path

  /** A file is valid while it exists. */
  open val isValid: Boolean
    get() = java.nio.file.Files.exists(toNioPath())

  val nameSequence: CharSequence
    get() = name

  /** The file's modification time in milliseconds (0 when it cannot be read). */
  open val timeStamp: Long
    get() = runCatching { java.nio.file.Files.getLastModifiedTime(toNioPath()).toMillis() }.getOrDefault(0L)

  /** Whether the file lives on the local disk (a file kept only in memory does not). */
  open val isInLocalFileSystem: Boolean
    get() = true

  /** The name's part after the last dot, or null when it has none. */
  val extension: String?
    get() = name.substringAfterLast('.', "").ifEmpty { null }

  /** The name without its last dot and what follows. */
  val nameWithoutExtension: String
    get() = name.substringBeforeLast('.')

  /** The file's type, by its extension. */
  open val fileType: com.intellij.openapi.fileTypes.FileType
    get() = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByExtension(extension ?: "")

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

  /** Reloads the file's state from disk (of a folder: of the files below it), as [LocalFileSystem.refreshNioFiles]. */
  open fun refresh(asynchronous: Boolean, recursive: Boolean) = LocalFileSystem.getInstance().refresh(listOfNotNull(toNioPathOrNull()))

  /** The file's size in bytes. */
  open val length: Long
    get() = java.nio.file.Files.size(toNioPath())

  /** The file's content. */
  open val inputStream: java.io.InputStream
    get() = java.nio.file.Files.newInputStream(toNioPath())

  /** Replaces the file's content with what is written; [requestor] names who writes. */
  open fun getOutputStream(requestor: Any?): java.io.OutputStream = java.nio.file.Files.newOutputStream(toNioPath())

  /** The file's bytes, read from disk now. */
  open fun contentsToByteArray(): ByteArray = java.nio.file.Files.readAllBytes(toNioPath())

  /** Deletes this file (a folder with what it holds) from the disk. */
  open fun delete(requestor: Any?) {
    toNioPath().toFile().deleteRecursively()
  }

  /** The file system the file belongs to (this host has the local one). */
  open val fileSystem: LocalFileSystem
    get() = LocalFileSystem.getInstance()

  /** The child named [name] of this folder, or null. */
  open fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

  /** The file at [relPath] ('/'-separated) below this folder. */
  open fun findFileByRelativePath(relPath: String): VirtualFile? =
    if (isDirectory) LocalFileSystem.getInstance().findFileByNioFile(toNioPath().resolve(relPath)) else null

  /** Changes with each change of the file (here: its time stamp). */
  open val modificationStamp: Long
    get() = timeStamp

  /** Creates the folder [name] in this folder. */
  open fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(java.nio.file.Files.createDirectories(toNioPath().resolve(name)))
      ?: throw java.io.IOException("Cannot create $name in $path")

  /** The file [name] of this folder, created empty when it does not exist. */
  open fun findOrCreateChildData(requestor: Any?, name: String): VirtualFile {
    val file = toNioPath().resolve(name)
    if (!java.nio.file.Files.exists(file)) java.nio.file.Files.createFile(file)
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file) ?: throw java.io.IOException("Cannot create $name in $path")
  }

  override fun toString() = "VirtualFile($path)"

  companion object {
    /** The name of the property a rename changes. */
    const val PROP_NAME = "name"
  }
}
