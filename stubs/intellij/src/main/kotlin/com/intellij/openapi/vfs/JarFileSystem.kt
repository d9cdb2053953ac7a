// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.JarFileSystem. This host does not open archives, so
// no path inside a jar is found.
package com.intellij.openapi.vfs

class JarFileSystem private constructor() : VirtualFileSystem() {
  override fun findFileByPath(path: String): VirtualFile? = null

  /** The root inside the jar [file]; none, as this host does not open archives. */
  fun getJarRootForLocalFile(file: VirtualFile): VirtualFile? = null

  /** The jar file that holds [entry] (this host holds no jar entries). */
  fun getLocalByEntry(entry: VirtualFile): VirtualFile? = null

  companion object {
    private val instance = JarFileSystem()

    @JvmStatic
    fun getInstance(): JarFileSystem = instance
  }
}
