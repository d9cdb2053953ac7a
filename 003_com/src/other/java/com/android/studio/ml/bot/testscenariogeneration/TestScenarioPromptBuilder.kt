package com.android.studio.ml.bot.testscenariogeneration

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import org.jetbrains.annotations.VisibleForTesting

/**
 * An interface that allows for users of this feature to provide a customized test scenario prompt
 */
interface TestScenarioPromptBuilder {

  companion object {
    /**
     * Tests use this name to register builders; the id must equal the extension point's declared
     * qualified name.
     */
    @VisibleForTesting
    val EP_NAME: ExtensionPointName<TestScenarioPromptBuilder> =
      ExtensionPointName.create("com.android.sml.testScenarioPromptBuilder")

    /**
     * Lists every registered implementation in extension-list order, and is empty when none is
     * registered; calling testScenarioPrompt on each lets several builders append to one prompt.
     */
    fun allBuilders(): List<TestScenarioPromptBuilder> {
      return EP_NAME.extensionList
    }
  }

  /**
   * Returns the type of test targeted by [destinationPsiDirectory].
   *
   * By default no test type is found and [TestTypeEnum.NOT_TEST] is returned.
   */
  fun getTargetTestType(destinationPsiDirectory: PsiDirectory): TestType {
    // Fallback for implementations that do not override this method; the message says no test type
    // matched.
    return TestType(TestTypeEnum.NOT_TEST,
                    "Did not find any test type or no TestScenarioPromptBuilder token is loaded.")
  }

  /**
   * Attempts to add context to the [TestScenarioPromptBuilder] based on the
   * [TestScenarioPromptInput] provided.
   *
   * Note: if there are multiple implementations of this interface loaded than it is possible for
   * the resulting prompt for user context / inference to be affected by multiple
   * [TestScenarioPromptBuilder].
   *
   * If the implementation of this interface only wants to add context when the target test type is
   * supported by that implementation, the first line of this function should be a call to
   * [getTargetTestType] with [TestScenarioPromptInput.destinationDirectory].
   */
  fun testScenarioPrompt(promptInput: TestScenarioPromptInput) {
    // Clients overload this method to add context to the appended to the PromptBuilder that is
    // passed to them via promptInput.promptBuilder .
  }

  /**
   * Data class needed to add any context to the prompt for inference
   */
  data class TestScenarioPromptInput(
    val promptBuilder: PromptBuilder,
    val project: Project,
    val destinationDirectory: PsiDirectory,
    val selectedMethods: List<String>,
    val mergeWithExistingTests: Boolean,
    val destinationClassName: String,
    val containingClass: PsiClass,
    val language: MimeType,
    val errorLogger: (Project, String, Boolean, String, String) -> Any
  )
}
