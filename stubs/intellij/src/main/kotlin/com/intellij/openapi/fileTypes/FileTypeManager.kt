// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileTypeManager: the file type of a name or an
// extension: a registered file type (`fileType`) listing the extension, else among the language file types created so
// far (plain text when none claims it).
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

open class FileTypeManager {
  /** The file types that plug-ins register (`fileType`), by the extensions their `extensions` attribute lists. */
  private val registered: Map<String, FileType> by lazy {
    val app = com.intellij.openapi.application.ApplicationManager.getApplication() as? com.intellij.openapi.application.impl.ApplicationImpl
    app?.plugins?.extensions("com.intellij.fileType").orEmpty().flatMap { extension ->
      val className = extension.attributes["implementationClass"] ?: return@flatMap emptyList()
      val type = runCatching { app!!.instantiate(Class.forName(className, true, javaClass.classLoader)) as FileType }.getOrNull()
        ?: return@flatMap emptyList()
      extension.attributes["extensions"].orEmpty().split(';').filter { it.isNotEmpty() }.map { it.lowercase() to type }
    }.toMap()
  }

  fun getFileTypeByExtension(extension: String): FileType =
    registered[extension.lowercase()]
      ?: Language.fileTypes.values.firstOrNull { it.defaultExtension.equals(extension, ignoreCase = true) } ?: FileTypes.PLAIN_TEXT

  /** The file type of a file name or path: that of its extension. */
  fun getFileTypeByFileName(fileName: String): FileType = getFileTypeByExtension(fileName.substringAfterLast('/').substringAfterLast('.', ""))

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic fun getInstance(): FileTypeManager = instance
  }
}
