/*
 * Builds a CodeChunk from a Gradle or Gradle Kotlin reply and chooses its actions by whether any
 * dependency declarations are found. findDependencies narrows the text to the first dependencies
 * block, if there is one, and getDependencyFromLine turns each line into a DependencyInfo or null.
 * parse stores the resulting list and uses it to pick the actions.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.CodeBlockAction.ADD_DEPENDENCIES
import com.android.studio.ml.bot.parse.CodeBlockAction.INSERT_AT_CURSOR
import com.android.studio.ml.bot.parse.CodeBlockAction.NEW_FILE
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class BuildFileParser : CodeBlockParser {
  override val languages = listOf(MimeType.GRADLE, MimeType.GRADLE_KTS)

  // Takes the text after the first known configuration name and strips brackets and quotes around it.
  private fun getDependencyFromLine(line: String): DependencyInfo? {
    // findAnyOf picks the match at the earliest position in the line, and a line that names no
    // configuration is skipped by returning null.
    val (_, type) =
      line.findAnyOf(DependencyType.values().map { it.gradleName }) ?: return null
    // For a match followed by ("g:a:1"), the steps yield ("g:a:1"), then "g:a:1", then g:a:1, and
    // single quotes are stripped the same way.
    val dep =
      line
        .substringAfter(type)
        .trim()
        .removeSurrounding("(", ")")
        .trim()
        .removeSurrounding("\"")
        .trim()
        .removeSurrounding("'")
        .trim()
    return DependencyInfo(dep, DependencyType.values().single { it.gradleName == type })
  }

  private fun findDependencies(text: String): List<DependencyInfo> {
    val dependencyBlockStart = "dependencies {"
    // Inside a dependencies block, read lines until its braces balance; otherwise use every line.
    val lines =
      text
        .indexOf(dependencyBlockStart)
        .let {
          if (it != -1) {
            val list = mutableListOf<String>()
            // The count starts at 1 because the marker's opening brace is already consumed, and
            // only the first exact "dependencies {" is used.
            var missingCurlies = 1
            for (line in text.substring(it + dependencyBlockStart.length).trim().lines()) {
              for (char in line) {
                when (char) {
                  '{' -> missingCurlies++
                  '}' -> missingCurlies--
                  else -> Unit
                }
                if (missingCurlies == 0) break
              }
              // The line holding the closing brace is still kept, so a trailing "}" line reaches
              // getDependencyFromLine and yields null unless it also names a configuration.
              list.add(line)
              if (missingCurlies == 0) break
            }
            list
          } else {
            text.lines()
          }
        }
    return lines.mapNotNull(::getDependencyFromLine)
  }

  override fun parse(
    response: String,
    metadata: SmlMetadata,
    language: MimeType,
    project: Project,
    context: PsiElement?,
    skipPostProcessing: Boolean,
  ): CodeChunk {
    val dependencies = findDependencies(response)

    return CodeChunk(
      response,
      metadata = metadata,
      language = language,
      conversationId = "",
      precomputedDependencies = dependencies,
      actions =
        buildList {
          // The list always has two actions: ADD_DEPENDENCIES then INSERT_AT_CURSOR when
          // dependencies were found, otherwise INSERT_AT_CURSOR then NEW_FILE.
          if (dependencies.isNotEmpty()) add(ADD_DEPENDENCIES)
          add(INSERT_AT_CURSOR)
          if (dependencies.isEmpty()) add(NEW_FILE)
        },
    )
  }
}
