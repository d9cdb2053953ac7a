package com.android.tools.lightbuild.internal.api.plugin

/** The extensions that plugins loaded from a module's configuration, by extension key. */
data class PluginExtensionContainer(val extensions: Map<String, Any> = emptyMap()) {
  operator fun get(key: String): Any? = extensions[key]

  operator fun plus(other: Map<String, Any>) = PluginExtensionContainer(extensions + other)

  companion object {
    val EMPTY = PluginExtensionContainer()
  }
}
