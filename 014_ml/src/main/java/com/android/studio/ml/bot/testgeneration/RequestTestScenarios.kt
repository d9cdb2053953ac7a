/*
 * Builds the test scenario prompt and asks the model for scenarios, returning both through the
 * reference parameters. Prompt assembly, the context-sharing check and the request metric share
 * one read action. A failure there becomes an error notification and skips the metric.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.StudioTestScenarioEvent
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.util.application

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.toList

internal suspend fun JvmTestScenarioGenerator.requestTestScenarios(
  testScenarioPrompt: Ref.ObjectRef<Prompt?>,
  project: Project,
  testScenarioResult: Ref.ObjectRef<List<String?>?>,
  containingClass: PsiClass,
  targetFileLanguage: MimeType,
  testFileLanguage: Ref.ObjectRef<MimeType>,
  destinationFileDirectory: PsiDirectory,
  testConfigDialog: TestScenarioConfigDialog,
  testClassExists: Boolean,
  testClassName: String,
) {
  application.runReadAction {
    try {
        val promptBuilder = PromptBuilderImpl(project)
        // Every registered builder appends to the same promptBuilder, so the order of
        // allBuilders() sets the order of the prompt's parts.
        TestScenarioPromptBuilder.allBuilders().forEach {
          it.testScenarioPrompt(
            TestScenarioPromptBuilder.TestScenarioPromptInput(
              promptBuilder,
              project,
              destinationFileDirectory,
              testConfigDialog.selectedMethods,
              testClassExists,
              testClassName,
              containingClass,
              targetFileLanguage,
              DisplayErrorNotificationReference(this),
              null,
            )
          )
        }
        val prompt = promptBuilder.build()
        // Prompts that use files as context require context sharing to be enabled

        if (
          prompt.messages.any { message ->
            message.chunks.any { it.filesUsed.isNotEmpty() } ||
              ((message as? Prompt.ContextMessage)?.files?.isEmpty() == false)
          } && !StudioBot.getInstance().isContextAllowed(project)
        ) {
          // A message uses files when any chunk lists files or it is a ContextMessage with a
          // non-empty file list. error() throws IllegalStateException, which the catch below turns
          // into a notification.
          error(
            "User has not enabled context sharing. This setting " +
              "must be checked before building a prompt that used any files as context."
          )
        }
        // Stored only after the check passes, so a blocked prompt leaves the reference untouched.
        testScenarioPrompt.element = prompt
      } catch (e: Exception) {
        // Prompt isn't built
        val notificationMessage = e.message ?: "Invalid argument when building prompt"
        displayErrorNotificationAndLogUnit(project, notificationMessage)
        // Leaving here also skips the request metric, so it is logged only for prompts that built.
        return@runReadAction
      }
    MetricsReporter.getInstance()
      .logTestScenarioEvent(
        StudioTestScenarioEvent.TestScenarioRequest(
          codeSize = containingClass.textLength,
          destinationRootLanguage = targetFileLanguage,
          newFileLanguage = testFileLanguage.element,
        )
      )
  }
  val nonNullTestScenarioPrompt = testScenarioPrompt.element
  // Stops before any model call when a notification is pending or no prompt was stored.
  if (hasErrorNotification() || nonNullTestScenarioPrompt == null) {
    // Query completed on error notification, early return.
    return
  }
  try {
      val config = GenerationConfig(maxOutputTokens = JvmTestScenarioGenerator.MODEL_MAX_OUTPUT_TOKEN, temperature = JvmTestScenarioGenerator.MODEL_TEMPERATURE)
      val service = StudioBot.getInstance().model(project)
      // The response flow is collected in full, giving one text per emitted response in order.
      testScenarioResult.element =
        service.generateContent(nonNullTestScenarioPrompt, config).toList().map { it.text }
    } catch (e: Exception) {
      val notificationMessage = e.message ?: "Model failed to generate response"
      displayErrorNotificationAndLogUnit(project, notificationMessage)
    }
}
