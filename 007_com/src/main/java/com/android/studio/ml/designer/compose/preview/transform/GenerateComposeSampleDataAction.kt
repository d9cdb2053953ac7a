/*
 * Asks the active AI model to write a PreviewParameterProvider with sample data for the Compose
 * code in the editor, then shows the result as a diff. update shows the action only when a feature
 * flag is on, a project and file exist, AI context is allowed for the project and the file is not
 * excluded. actionPerformed takes the applicable code from the editor and builds a fixed prompt
 * that ends with that code. It then runs the work on a worker thread in a scope tied to the
 * editor's lifetime. doTransform checks the context again, runs the model request under a
 * cancellable background progress, and shows the returned flow in a diff session on the UI thread.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.FileContext
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GenerateComposeSampleDataAction : AnAction() {

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.text = StudioGeminiBundle.message("designer.action.generate.sample.data")
    // The action starts hidden, so every early return below leaves it unavailable, and only
    // passing all checks enables it.
    e.presentation.isEnabledAndVisible = false
    if (!StudioBotFlags.getInstance().isComposeGenerateSampleDataEnabled) return

    val project = e.project ?: return
    val file = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val studioBot = StudioBot.getInstance()
    if (!studioBot.isContextAllowed(project)) return
    if (studioBot.aiExcludeService(project).isFileExcluded(file)) return

    e.presentation.isEnabledAndVisible = true
  }

  /**
   * The flag, context and exclusion checks in update run on a background thread, not the UI
   * thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // The cast to EditorImpl supplies the disposable that bounds the coroutine below, and other
    // editor kinds end the action silently.
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return

    // The action stops when no MIME type is known for the file, because the type picks the
    // extractor that finds the code to send.
    val language = MimeType.forVirtualFile(project, file) ?: return

    val codeExtractor = CodeSelectionExtractor.getInstance(language)
    // A null result from the extractor means there is no applicable code, and nothing is sent.
    val code = codeExtractor.getApplicableCodeFrom(editor) ?: return

    // The scope is tied to editor.disposable, so disposing the editor cancels the work.
    AndroidCoroutineScope(editor.disposable).launch(AndroidDispatchers.workerThread) {
      // trimMargin strips each line up to and including its leading pipe and drops the blank first
      // and last lines, so the code is appended right after the instructions and the trailing
      // empty lines.
      val prompt = """
        |
        |You can inject sample data for Composables, so the previews don't render empty and use realistic information.
        |
        |For example, if you have a `@Composable` that takes as input user information like this:
        |
        |```
        |@Composable
        |fun UserProfile(user: User) {
        |    /** Code that renders a user profile */
        |}
        |```
        |
        |You can generate multiple previews of this by annotating the parameter with `@PreviewParameter`. For the example above, the code would look like:
        |
        |```
        |@Preview
        |@Composable
        |fun UserProfile(
        |    @PreviewParameter(UserPreviewParameterProvider::class) user: User
        |) {
        |    /** Code that renders a user profile */
        |}
        |
        |class UserPreviewParameterProvider : PreviewParameterProvider<User> {
        |    override val values = sequenceOf(
        |        User(name = "John", surname = "Doe", age = 20),
        |        User(name = "Jane", surname = "Doe", age = 30),
        |    )
        |}
        |```
        |
        |As a result, multiple previews corresponding to the Composable `UserProfile` will be generated, one per `User` returned as a value from `UserPreviewParameterProvider`.
        |
        |Considering this context, generate a `PreviewParameterProvider` with 3 or more pieces of sample data for the following Composable.
        |Use real world values, not placeholders. Remember to add a `@Preview` or multi-preview annotation to the Composable.
        |Also remember to add the `@PreviewParameter` annotation to the function parameter.
        |
        |
        |
        """.trimMargin() + code
      // The caret offset is read inside readAction because this worker thread needs a read lock to
      // touch the editor model.
      val offset = readAction { editor.caretModel.offset }
      // The file is always labelled Kotlin here, whatever MIME type was detected above, and it
      // carries the single caret position.
      val fileContext = FileContext(file, MimeType.KOTLIN, listOf(FileContext.CaretInfo(offset)))
      @Suppress("SuspendFunctionOnCoroutineScope")
      val customTransformRequest = TransformRequest.CustomTransform(prompt, listOf(fileContext))
      // Any exception is caught and logged here, including the error thrown by doTransform.
      try {
        doTransform(project, customTransformRequest)
      } catch (e: Exception) {
        // Failures are logged so they are not lost.
        Logger.getInstance(GenerateComposeSampleDataAction::class.java).warn("Failed to generate sample data", e)
      }
    }
  }

  /**
   * This method throws when context is disallowed and returns quietly when there is no active
   * model provider, and the caller logs anything thrown.
   */
  private suspend fun doTransform(project: Project, customTransformRequest: TransformRequest.CustomTransform) {
    // check the LLM context is allowed
    if (!StudioBot.getInstance().isContextAllowed(project)) {
      // Context may have been turned off between update and this call, so it is checked again.
      error("Cannot generate sample data with context disabled")
    }

    // The provider value is read once, so a provider selected later is not used by this run.
    val modelProvider = ActiveModelProvider.getInstance().modelProvider.value
    if (modelProvider == null) {
      Logger.getInstance(GenerateComposeSampleDataAction::class.java).warn("Tried to generate sample data without an active model provider")
      return
    }
    val resultFlow = withBackgroundProgress(project, StudioGeminiBundle.message("designer.ml.actions.progress.indicator.generating.sample.data"), cancellable = true) {
      // getOrThrow turns a failed result into an exception, which reaches the catch in
      // actionPerformed, and cancelling the progress cancels this call.
      modelProvider.transformService.transform(customTransformRequest, project).getOrThrow()
    }

    // The diff session is UI, so it is opened on the UI thread.
    withContext(AndroidDispatchers.uiThread) {
      BotDiffLauncher.INSTANCE.showTransformSession(project, resultFlow)
    }
  }
}
