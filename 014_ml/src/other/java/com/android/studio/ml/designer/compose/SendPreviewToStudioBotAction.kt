/*
 * Sends the selected Compose preview's source function and a PNG of its render to the assistant,
 * along with an instruction the user types, and asks for the function back in modified form.
 * update shows the action only when the bot is available, context sharing is allowed for the
 * project, and the current file is not excluded. actionPerformed finds the scene manager, collects
 * the function text and image bytes, and opens a balloon. Submitting the balloon builds the prompt
 * on a worker thread and passes it to generateCodeAndExecuteCallback with the file pointer.
 */
package com.android.studio.ml.designer.compose

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.designer.compose.utils.generateCodeAndExecuteCallback
import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.compose.preview.util.getContainingFile
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.PsiTreeUtil
import icons.SmlIcons
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import org.jetbrains.kotlin.psi.KtFunction

class SendPreviewToStudioBotAction : AnAction(StudioGeminiBundle.message("designer.action.send.preview.to.gemini")) {
  override fun update(e: AnActionEvent) {
    super.update(e)
    // The action starts hidden, so every early return below leaves it disabled; only passing all
    // checks reaches the final assignment.
    e.presentation.isEnabledAndVisible = false

    val studioBot = StudioBot.getInstance()
    if (!studioBot.isAvailable()) {
      return
    }

    val project = e.project ?: return
    if (!studioBot.isContextAllowed(project)) {
      return
    }

    e.getData(CommonDataKeys.VIRTUAL_FILE)?.let {
      // A backed virtual file is checked through its origin file, so exclusion rules are matched
      // against the underlying source file.
      val file = if (it is BackedVirtualFile) it.originFile else it
      if (StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)) {
        return
      }
    }

    e.presentation.isEnabledAndVisible = true
  }

  /**
   * BGT runs update off the UI thread, which is where the bot availability and exclusion checks
   * above execute.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val surface = e.getData(DesignerDataKeys.DESIGN_SURFACE) as? NlDesignSurface ?: return
    // The scene manager of the primary selected model is preferred, with the one under the mouse
    // as fallback; anything that is not a LayoutlibSceneManager ends the action silently.
    val sceneManager = (surface.selectionModel.primary?.model?.let(surface::getSceneManager)
                        ?: surface.sceneViewAtMousePosition?.sceneManager) as? LayoutlibSceneManager ?: return

    sceneManager.model.dataContext.getData(PREVIEW_ELEMENT_INSTANCE)?.let {
      // Get the Preview code
      val fileHandler = getContainingFile(it)?.createSmartPointer() ?: return
      // The preview body is widened to its strict enclosing KtFunction, so the prompt gets the
      // whole function text; if there is no such parent, no balloon is shown.
      val previewCode = it.previewBody?.element?.let { PsiTreeUtil.getParentOfType(it, KtFunction::class.java, true) }?.text ?: return

      // Get the Preview image
      val bytes = getImageBytes(sceneManager) ?: return

      // Show the balloon
      showBalloon(previewCode, fileHandler, bytes, sceneManager, e.dataContext)
    }
  }

  private fun showBalloon(previewCode: String,
                          fileHandler: SmartPsiElementPointer<PsiFile>,
                          bytes: ByteArray,
                          diffDisposable: Disposable,
                          dataContext: DataContext) {
    val balloon = ContextualEditorBalloon.contextualEditorBalloon {
      register(StudioGeminiBundle.message("designer.circle.to.fix.balloon.title"),
               SmlIcons.AskStudioBot,
               StudioGeminiBundle.message("designer.circle.to.fix.balloon.placeholder")) {
        // The scene manager serves as the Disposable that this coroutine scope is bound to.
        val scope = AndroidCoroutineScope(diffDisposable)
        scope.launch(AndroidDispatchers.workerThread) {
          val prompt = PromptBuilderImpl(fileHandler.project).apply {
            systemMessage {
              text("""
                 You are an expert Android programmer knowledgeable in Kotlin and Java.
                 You follow all the best coding practices.
              """.trimIndent(), emptyList())
            }

            userMessage {
              text("This is the code corresponding to the following Compose Preview:", emptyList())
              // The virtual file is read under a read action; if the pointer no longer resolves,
              // the code chunk is skipped and the prompt carries only text and the image.
              runReadAction { fileHandler.element?.virtualFile }?.let {
                code(previewCode, MimeType.KOTLIN, listOf(it))
              }

              blob(bytes, MimeType.PNG, emptyList(), emptyMap())

              // Here $it is the instruction the register callback receives from the balloon input.
              text(
                """
                    |The response must modify the code above in order to achieve the following: $it
                    |The response must contain the entire function code, not only the modified parts.
                    |The response must only include the modified code, not any other piece of text.
                    """
                  .trimMargin(), emptyList())
            }

          }.build()

          // Prompts that use files as context require context sharing to be enabled
          val usedAnyFiles = prompt.messages.any { message ->
            message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
            (message is Prompt.ContextMessage && message.files.isNotEmpty())
          }
          // Because the code chunk lists the virtual file, usedAnyFiles is true whenever that file
          // resolved; the check then throws inside the coroutine if context sharing is off at
          // submit time.
          check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(fileHandler.project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
          }

          generateCodeAndExecuteCallback(prompt, fileHandler)
        }
      }
    }
    balloon.show(dataContext)
  }

  private fun getImageBytes(sceneManager: LayoutlibSceneManager): ByteArray? {
    // A copy of the rendered image is encoded; with no render result this returns null and
    // actionPerformed stops before showing the balloon.
    val bufferedImage = sceneManager.renderResult?.renderedImage?.copy ?: return null
    // 8192 is only the initial buffer capacity; the stream grows as the PNG is written.
    val bytesOutArray = ByteArrayOutputStream(8192)
    ImageIO.write(bufferedImage, "png", bytesOutArray)
    return bytesOutArray.toByteArray()
  }

}
