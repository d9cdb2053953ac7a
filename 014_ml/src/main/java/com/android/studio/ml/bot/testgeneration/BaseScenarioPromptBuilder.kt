/*
 * Builds a chat prompt that asks a model to list test scenarios for selected methods of a class.
 * The system message gives a worked example whose response format is set by the heading, bullet
 * and delimiter constants below. The user message holds the request text and the containing
 * class's source, plus the matching existing test file when merging is requested. On any failure
 * the error goes to errorLogger and the user message stops early, so the parts already added stay
 * in place.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.getPsiFile
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName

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

    // The system message is added before the language check, so it is present even when the user
    // message ends early.
    promptBuilder.systemMessage { text(TEST_SCENARIO_GENERATION_PROMPT, emptyList()) }

    promptBuilder.userMessage {
      val markdownLabel = markdownLanguageName(language)

      // With no markdown label, only the userMessage lambda returns, leaving a user message with
      // no parts.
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
      // The class source is tagged with the MIME type of its own language and carries its backing
      // file as the reference.
      code(containingClass.text, MimeType.fromLanguage(containingClass.language), listOf(containingClass.containingFile.virtualFile!!))

      if (mergeWithExistingTests) {
        text(MERGE_WITH_EXISTING_PREFIX, emptyList())

        try {
          // The existing test file is the first child whose name contains the destination class name.
          val testFile =
            destinationDirectory.virtualFile.children.first {
              // The match is a substring test on the name, so "FooTest" also matches
              // "FooTestHelper.kt" if that child is listed first.
              it.name.contains(destinationClassName)
            }
          val psiFile = getPsiFile(testFile, project)

          // A file without PSI is logged by name and ends the message; the merge instruction
          // already added stays.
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
            // The existing test code is attached with no MIME type and the test file as its
            // reference.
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

/**
 * These markers shape each expected response line, for example "### addOneFun" followed by "*
 * **addOneFun addition check** Check if...".
 */
const val TARGET_HEADING = "### "
const val SCENARIO_PREFIX = "* "
const val SCENARIO_DELIMITER = "**"

/**
 * The example interpolates the marker constants, so the format it shows always matches their
 * current values.
 */
const val TEST_SCENARIO_GENERATION_PROMPT =
  """Prompt: You are the BEST software engineer in the world with years of experience writing unit tests and instrumented tests. Your output should be similar to the following:
Example:

Prompt:
class foo() {
  fun addOneFun(a: Int): Int {
    return a++
  }

  fun minusOneFun(a: Int): Int {
    return a--
  }

  fun printFun(a: String) {
    println(a)
  }
}

Response:
${TARGET_HEADING}addOneFun
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}addOneFun addition check$SCENARIO_DELIMITER Check if the output value is 1 more than input value
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}addOneFun int max over flow detection$SCENARIO_DELIMITER Test if the function catches integer overflow error when input is INT_MAX
${TARGET_HEADING}minusOneFun
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}minusOneFun subtraction check$SCENARIO_DELIMITER Check if the output value is 1 less than input value
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}minusOneFun int min over flow detection$SCENARIO_DELIMITER Test if the function catches integer overflow error when input is INT_MIN
${TARGET_HEADING}printFun
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}printFun print function success$SCENARIO_DELIMITER Verify that the function correctly prints in the input value without any exceptions
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}printFun IO exception handling$SCENARIO_DELIMITER Function should be able to handle IO exceptions

Note that the summary before each full description must NOT duplicate."""

/**
 * Sent only when merging is requested, directly before the existing test code.
 */
const val MERGE_WITH_EXISTING_PREFIX =
  "Following is the existing test file for the input class. " +
    "Please DO NOT generate any test scenarios that are covered in the following test code."

/**
 * For ("kotlin", ["a", "b"]) this yields "... for methods " a, b " given the following kotlin
 * code". trimIndent drops the trailing blank line.
 */
@JvmField
val TEST_SCENARIO_PREFIX: (String, List<String>) -> String = { language, selectedMethods -> """Please identify ALL the test scenarios and edge cases you would test in for methods " ${selectedMethods.joinToString(", ")} " given the following $language code
    """.trimIndent() }
