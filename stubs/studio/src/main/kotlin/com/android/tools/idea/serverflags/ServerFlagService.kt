// Stand-in for the IDE's server-flag service (the host's flag download is not rebuilt): the flags are read from the JSON
// file that -Dstudio.server.flags names (a flag's name to its message's fields); without it every flag reads as absent.
package com.android.tools.idea.serverflags

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

interface ServerFlagService {
  /** The flag [name] as a message shaped like [instance], or null when the flag is absent. */
  fun <T> getProtoOrNull(name: String, instance: T): T?

  companion object {
    private val instance = object : ServerFlagService {
      @Suppress("UNCHECKED_CAST")
      override fun <T> getProtoOrNull(name: String, instance: T): T? {
        val file = System.getProperty("studio.server.flags")?.let(::File)?.takeIf { it.isFile } ?: return null
        val flag = Gson().fromJson(file.readText(), JsonObject::class.java).get(name) ?: return null
        return Gson().fromJson(flag, (instance as Any).javaClass) as T
      }
    }

    fun getInstance(): ServerFlagService = instance
  }
}
