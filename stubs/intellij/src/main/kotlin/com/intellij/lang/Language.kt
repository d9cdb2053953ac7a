// Stand-in for the IntelliJ Platform's com.intellij.lang.Language: a language the IDE knows, by id, with the file
// type of its files.
package com.intellij.lang

import com.intellij.openapi.fileTypes.LanguageFileType

open class Language(val id: String, open val displayName: String = id) {
  /** The file type whose files are in this language, if one is registered. */
  open val associatedFileType: LanguageFileType? get() = fileTypes[id]

  init {
    registered.putIfAbsent(id, this)
  }

  override fun toString() = "Language: $id"

  companion object {
    private val registered = java.util.concurrent.ConcurrentHashMap<String, Language>()
    internal val fileTypes = java.util.concurrent.ConcurrentHashMap<String, LanguageFileType>()

    @JvmField val ANY = Language("")

    /** The host's own languages (the Kotlin and Java plug-ins'), known from the start as in the IDE. */
    private val hostLanguages by lazy {
      listOf("org.jetbrains.kotlin.idea.KotlinLanguage", "com.intellij.lang.java.JavaLanguage").forEach { runCatching { Class.forName(it) } }
    }

    @JvmStatic fun findLanguageByID(id: String?): Language? = id?.let { registered[it] ?: hostLanguages.let { _ -> registered[it] } }

    @JvmStatic fun getRegisteredLanguages(): Collection<Language> = registered.values
  }
}
