// Stand-in for the IntelliJ Platform's com.intellij.lang.LanguageExtension: the extension of the point [name] that a
// plug-in registers for a language (its `language` attribute), made once and kept.
package com.intellij.lang

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl

open class LanguageExtension<T : Any>(val name: String) {
  private val made = java.util.concurrent.ConcurrentHashMap<String, java.util.Optional<T>>()

  fun forLanguage(language: Language): T? = made.getOrPut(language.id) {
    val app = ApplicationManager.getApplication() as? ApplicationImpl
    val extension = app?.plugins?.extensions(name)?.firstOrNull { it.attributes["language"] == language.id }
    val className = extension?.attributes?.let { it["implementationClass"] ?: it["implementation"] }
    @Suppress("UNCHECKED_CAST")
    java.util.Optional.ofNullable(className?.let { app.instantiate(Class.forName(it, true, javaClass.classLoader)) as T })
  }.orElse(null)
}
