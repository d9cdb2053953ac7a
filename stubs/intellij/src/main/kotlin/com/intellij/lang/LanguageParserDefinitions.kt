// Stand-in for the IntelliJ Platform's com.intellij.lang.LanguageParserDefinitions: the parser definition registered
// for each language. This host registers none (it builds no PSI), so every language answers null.
package com.intellij.lang

class LanguageParserDefinitions private constructor() {
  private val definitions = java.util.concurrent.ConcurrentHashMap<Language, ParserDefinition>()

  fun forLanguage(language: Language): ParserDefinition? = definitions[language]

  companion object {
    @JvmField val INSTANCE = LanguageParserDefinitions()
  }
}
