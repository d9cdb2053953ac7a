@file:JvmName("ListFilesToolKt")

package com.google.aiplugin.agents.tools.search

import com.google.gson.Gson
import com.intellij.openapi.vfs.VirtualFile

/**
 * Files carry null, so Gson's default null skipping omits the field, e.g.
 * [{"name":"src","isDirectory":true},{"name":"a.kt"}].
 */
private data class FilePath(val name: String, val isDirectory: Boolean?)

internal fun toJson(files: List<VirtualFile>): String {
  val gson = Gson()
  return gson.toJson(
    files.map { FilePath(it.name, if (it.isDirectory) true else null) }
  )
}
