// Stand-in for the IDE's server-flag service (the host's flag download is not rebuilt): this machine downloads no
// server flags, so every flag reads as absent.
package com.android.tools.idea.serverflags

interface ServerFlagService {
  /** The flag [name] as a message shaped like [instance], or null when the flag is absent. */
  fun <T> getProtoOrNull(name: String, instance: T): T?

  companion object {
    private val instance = object : ServerFlagService {
      override fun <T> getProtoOrNull(name: String, instance: T): T? = null
    }

    fun getInstance(): ServerFlagService = instance
  }
}
