/*
 * Works out which kind of test source folder the test generation target is, and for instrumented
 * or screenshot targets appends a matching instruction to the prompt as a user message.
 * testScenarioPrompt takes the builder, directory, logger and project from its input and calls
 * getTargetTestType. If that call fails, it reports the message through the supplied logger and
 * then continues. getTargetTestType first resolves the module, then its test artifact scopes, then
 * tests the folder against them in a fixed order.
 */
package com.android.studio.ml.testgeneration

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.testgeneration.TestScenarioPromptBuilder
import com.android.tools.idea.projectsystem.TestArtifactSearchScopes
import com.intellij.psi.PsiDirectory
import org.jetbrains.kotlin.idea.base.util.module

class AndroidTestScenarioPromptBuilder : TestScenarioPromptBuilder {
  companion object {
    /**
     * Appended word for word as user message text when the destination is an instrumented test
     * folder.
     */
    const val ANDROID_TEST_SCENARIO_PROMPT = "Please focus on generating test scenarios for Android Instrumented tests instead of general unit tests. Consider" +
                                              " using test frameworks like UI Automator, Espresso, etc."
    const val SCREENSHOT_TEST_SCENARIO_PROMPT = "Please focus on generating test scenarios for Android screenshots tests instead of general unit tests. Consider using Compose Preview Screenshot Testing"
  }
  override fun testScenarioPrompt(
    promptInput: TestScenarioPromptBuilder.TestScenarioPromptInput,
  ) {
    val promptBuilder = promptInput.promptBuilder
    val destinationDirectory = promptInput.destinationDirectory
    val errorLogger = promptInput.errorLogger
    val project = promptInput.project
    // On failure the pair holds a null type and a non-empty message. On success it holds a type
    // and an empty message.
    val (testType , errorMessage) = getTargetTestType(destinationDirectory)
    val notificationTitle = SmlBundle.message("sml.studiobot.testGeneration.notification.title")

    // Report basic errors if destination is invalid for Android tests.
    if (testType == null || errorMessage.isNotEmpty()) {
      // There is no return after logging. A null type falls through to the else branch below, so
      // no prompt text is added.
      errorLogger(
        project,
        errorMessage,
        true, // Force error notification
        notificationTitle,
        "",
      )
    }

    // Only add Android prompts if we are sure that we are generating Android tests
    when (testType) {
      // UNIT_TEST also reaches the else branch, so plain unit test targets get no extra
      // instruction.
      TestScenarioPromptBuilder.TestType.ANDROID_TEST -> {
        promptBuilder.userMessage { text(ANDROID_TEST_SCENARIO_PROMPT, emptyList()) }
      }

      TestScenarioPromptBuilder.TestType.SCREENSHOT_TEST -> {
        promptBuilder.userMessage {text(SCREENSHOT_TEST_SCENARIO_PROMPT, emptyList())}
      }
      else -> {
        // Do nothing
      }
    }
  }

  override fun getTargetTestType(destinationPsiDirectory: PsiDirectory): Pair<TestScenarioPromptBuilder.TestType?, String> {
    // Ensure that the target test directory is an Android one instead of a Unit test one
    val module = destinationPsiDirectory.module
    val errorMessage: String

    if (module == null) {
      errorMessage = "Failed to obtain test directory module"
      return Pair<TestScenarioPromptBuilder.TestType?, String>(null, errorMessage)
    }

    val testArtifactScope = TestArtifactSearchScopes.getInstance(module)
    if (testArtifactScope == null) {
      errorMessage = "Failed to obtain test directory search scope"
      return Pair<TestScenarioPromptBuilder.TestType?, String>(null, errorMessage)
    }

    // Classify the destination folder by the kind of test source it belongs to
    val destinationVirtualFile = destinationPsiDirectory.virtualFile
    // The scopes are checked in order: instrumented, then screenshot, then general or unit test. A
    // folder matching several takes the first match, e.g. one that is both an Android test and a
    // test source becomes ANDROID_TEST.
    return if (testArtifactScope.isAndroidTestSource(destinationVirtualFile)) {
      Pair(TestScenarioPromptBuilder.TestType.ANDROID_TEST, "")
    }
    else if (testArtifactScope.isScreenshotTestSource(destinationVirtualFile)) {
        Pair(TestScenarioPromptBuilder.TestType.SCREENSHOT_TEST, "")
      }
    else if (testArtifactScope!!.isTestSource(destinationVirtualFile)
               || testArtifactScope.isUnitTestSource(destinationVirtualFile)) {
      Pair(TestScenarioPromptBuilder.TestType.UNIT_TEST, "")
    } else {
      // A folder outside every test scope, such as a main source folder, ends here.
      // testScenarioPrompt then logs this message.
      Pair(null, "Destination folder is not a valid test source folder")
    }
  }
}
