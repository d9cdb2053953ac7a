package com.android.studio.ml.bot.testgeneration

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory

/**
 * Adds context to the test scenario prompt (registered on `com.android.sml.testScenarioPromptBuilder`; every builder
 * appends to the same prompt), and tells which kind of test a destination folder holds. Written from the callers in
 * 014's `testgeneration` (003's copy in `bot/testscenariogeneration` has another shape and stays out).
 */
interface TestScenarioPromptBuilder {
  enum class TestType { UNIT_TEST, ANDROID_TEST, SCREENSHOT_TEST }

  /** The test type of [destinationPsiDirectory], or null with the reason. */
  fun getTargetTestType(destinationPsiDirectory: PsiDirectory): Pair<TestType?, String> =
    null to "Did not find any test type"

  fun testScenarioPrompt(promptInput: TestScenarioPromptInput) {}

  data class TestScenarioPromptInput(
    val promptBuilder: PromptBuilder,
    val project: Project,
    val destinationDirectory: PsiDirectory,
    val selectedMethods: List<String>,
    val mergeWithExistingTests: Boolean,
    val destinationClassName: String,
    val containingClass: PsiClass,
    val language: MimeType,
    val errorLogger: (Project, String, Boolean, String, String) -> Any?,
    val testType: TestType?,
  )

  companion object {
    val EP_NAME: ExtensionPointName<TestScenarioPromptBuilder> =
      ExtensionPointName.create("com.android.sml.testScenarioPromptBuilder")

    fun allBuilders(): List<TestScenarioPromptBuilder> = EP_NAME.extensionList
  }
}
