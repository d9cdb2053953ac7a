package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.getPsiFile
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName

/**
 * Puts the scenario instructions in the system message. The user message gets the class code, plus
 * the existing test file when merging.
 */
internal class BaseScenarioPromptBuilder : TestScenarioPromptBuilder {
  override fun testScenarioPrompt(
    promptInput: TestScenarioPromptBuilder.TestScenarioPromptInput
  ) {
    val promptBuilder = promptInput.promptBuilder
    val project = promptInput.project
    val destinationDirectory = promptInput.destinationDirectory
    val selectedMethods = promptInput.selectedMethods
    val mergeWithExistingTests = promptInput.mergeWithExistingTests
    val destinationClassName = promptInput.destinationClassName
    val containingClass = promptInput.containingClass
    val language = promptInput.language
    val errorLogger = promptInput.errorLogger

    val errorTitle =
      SmlBundle.message("sml.studiobot.testGeneration.notification.title")

    promptBuilder.systemMessage { text(TEST_SCENARIO_GENERATION_PROMPT, emptyList()) }

    promptBuilder.userMessage {
      val markdownLabel = markdownLanguageName(language)

      // With no markdown label, nothing is added to the user message. The error is logged and the
      // block ends.
      if (markdownLabel == null) {
        errorLogger(
          project,
          "$language does not have a valid markdown language name",
          true,
          errorTitle,
          ""
        )
        return@userMessage
      }

      text(TEST_SCENARIO_PREFIX(markdownLabel, selectedMethods), emptyList())
      code(containingClass.text, MimeType.fromLanguage(containingClass.language), listOf(containingClass.containingFile.virtualFile!!))

      if (mergeWithExistingTests) {
        text(MERGE_WITH_EXISTING_PREFIX, emptyList())

        // If no child name matches, first throws and the catch below logs the error. With several
        // matches, the first in listing order is used.
        try {
          // The existing test file is the first child whose name contains the destination class name.
          val testFile =
            destinationDirectory.virtualFile.children.first {
              it.name.contains(destinationClassName)
            }
          val psiFile = getPsiFile(testFile, project)

          // The class code and the merge note are already in the message at this point, so only
          // the test file is left out.
          if (psiFile == null) {
            errorLogger(
              project,
              "Failed to process PSI for class ${testFile.name}",
              true,
              errorTitle,
              ""
            )
            return@userMessage
          } else {
            // No MIME type is given for the existing test file.
            code(psiFile.text, null, listOf(testFile))
          }
        } catch (e: Exception) {
          errorLogger(
            project,
            "Error reading from $destinationClassName",
            true,
            errorTitle,
            e.message ?: ""
          )
          return@userMessage
        }
      }
    }
  }
}
