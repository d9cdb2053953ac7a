/*
 * Lets the user ask Studio Bot to write a PreviewParameterProvider with sample data for the
 * composable selected in the editor. `update` hides the action unless the feature flag, context
 * sharing and AI file exclusion all allow the current file. `actionPerformed` gathers the editor,
 * PSI file, MIME type and selected code, then builds a prompt with an example system message and a
 * user request. It checks context sharing again before calling `doTransform`. `doTransform`
 * launches a worker coroutine that passes the prompt and a pointer to the file to
 * `generateCodeAndExecuteCallback`.
 */
package com.android.studio.ml.designer.compose

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.designer.compose.utils.generateCodeAndExecuteCallback
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import kotlinx.coroutines.launch

class GenerateComposeSampleDataAction : AnAction() {
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.apply {
      text = StudioGeminiBundle.message("designer.action.generate.sample.data")
      // The action starts hidden and disabled, so any early return below leaves it unavailable.
      // Only a call that passes every check reaches the line that enables it.
      isEnabledAndVisible = false
    }

    if (!StudioFlags.COMPOSE_GENERATE_SAMPLE_DATA.get()) return

    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val studioBot = StudioBot.getInstance()

    // Both gates must pass: context sharing must be allowed for the project, and the current file
    // must not be excluded from AI use.
    if (!studioBot.isContextAllowed(project)) return
    if (studioBot.aiExcludeService(project).isFileExcluded(file)) return

    e.presentation.isEnabledAndVisible = true
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // BGT makes `update` run on a background thread rather than the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // Only an `EditorImpl` goes on, because `doTransform` takes its disposable as the lifetime of
    // the coroutine scope.
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return
    val mimeType = MimeType.forVirtualFile(project, file) ?: return

    // If the extractor for this MIME type finds no applicable code in the editor, the action does
    // nothing, with no message.
    val codeSelection =
      CodeSelectionExtractor.getInstance(mimeType).getApplicableCodeFrom(editor) ?: return

    // This one-element list is passed with every text and code chunk below, which is why the
    // context-sharing check after `build()` applies here.
    val relevantFiles = listOf(file)
    val prompt =
      PromptBuilderImpl(project)
        .apply {
          // The system message shows the model the expected pattern, a `@PreviewParameter` preview
          // plus a provider class, so that replies follow that shape.
          systemMessage {
            text(
              """


              You can inject sample data for Composables, so the previews don't render empty and use realistic information.

              For example, if you have a `@Composable` that takes as input user information like this:

              ```
              @Composable
              fun UserProfile(user: User) {
                  /** Code that renders a user profile */
              }
              ```

              You can generate multiple previews of this by annotating the parameter with @PreviewParameter. For the example above, the code would look like:

              ```
              @Preview
              @Composable
              fun UserProfilePreview(
                  @PreviewParameter(UserPreviewParameterProvider::class) user: User
              ) {
                  UserProfile(user)
              }

              class UserPreviewParameterProvider : PreviewParameterProvider<User> {
                  override val values = sequenceOf(
                      User(name = "John", surname = "Doe", age = 20),
                      User(name = "Jane", surname = "Doe", age = 30),
                  )
              }
              ```


              """
                .trimIndent(),
              relevantFiles,
            )
          }

          userMessage {
            text(
              "Generate a PreviewParameterProvider with at least two pieces of sample data for the following composable and include the code for the @Preview function. Use real world values, not simple placeholders. Only include the resulting code and imports in the response, not any additional text.",
              relevantFiles,
            )
            // The selected code follows the instruction, telling the model which composable the
            // sample data is for.
            code(codeSelection, mimeType, relevantFiles)
          }
        }
        .build()

    // A prompt that shares any file as context requires context sharing to be enabled
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.isNotEmpty())
      }
    // Context sharing is checked again because the setting may have changed since `update` ran. If
    // it is off, `check` throws IllegalStateException instead of sending the files.
    check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    doTransform(prompt, editor, psiFile)
  }

  private fun doTransform(prompt: Prompt, editor: EditorImpl, psiFile: PsiFile) {
    // The scope is created from the editor's disposable, so the generation work is bound to that
    // editor's lifetime rather than the action's.
    AndroidCoroutineScope(editor.disposable).launch(AndroidDispatchers.workerThread) {
      // Creating a smart pointer needs read access. The pointer lets the callback find the file
      // again after the slow generation step, even if the PSI changes meanwhile.
      val filePointer = runReadAction { SmartPointerManager.createPointer(psiFile) }

      prompt.generateCodeAndExecuteCallback(
        filePointer,
        StudioGeminiBundle.message("designer.ml.actions.progress.indicator.generating.sample.data"),
      )
    }
  }
}
