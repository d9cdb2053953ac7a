package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.android.tools.preview.ComposePreviewElementInstance
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import javax.swing.Icon
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * Base of the AI actions on a Compose preview. The selected preview is the `@Preview` function that holds the
 * editor's caret; [actionPerformed] runs [performAiAction].
 */
abstract class BaseComposePreviewAction(text: String, description: String?, icon: Icon?) : AnAction(text, description, icon) {

  /** Whether the action needs a file in the event's context to show. */
  open fun isVirtualFileRequired(): Boolean = true

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible =
      e.project != null && (!isVirtualFileRequired() || e.getData(CommonDataKeys.VIRTUAL_FILE) != null)
  }

  override fun actionPerformed(e: AnActionEvent) = performAiAction(e)

  abstract fun performAiAction(e: AnActionEvent)

  /** Whether the user lets the preview's image and code be sent to the model (context sharing and preview attachment). */
  fun checkIfPreviewAttachingAllowed(project: Project): Boolean =
    StudioBot.getInstance().isContextAllowed(project) && StudioBotAppSettings.getInstance().isPreviewAttachmentEnabled

  /** The selected preview (its instance by its method's JVM name) with its rendered image, or a failure saying that none is selected. */
  fun getComposePreviewActionContext(e: AnActionEvent): Result<ComposePreviewActionContext> {
    val file = e.getData(CommonDataKeys.PSI_FILE) as? KtFile
    val offset = e.getData(CommonDataKeys.EDITOR)?.caretModel?.offset
    val previewFunction = if (file == null || offset == null) null else runReadAction {
      PsiTreeUtil.getParentOfType(file.findElementAt(offset), KtNamedFunction::class.java, false)
        ?.takeIf { function -> function.annotationEntries.any { it.shortName?.asString() == "Preview" } }
    }
    if (file == null || previewFunction == null) {
      return Result.failure(IllegalStateException(StudioGeminiBundle.message("designer.action.no.preview.selected")))
    }
    val sceneManager = LayoutlibSceneManager(previewFunction)
    val owner = runReadAction { file.packageFqName.asString() }
    val methodFqn = listOf(owner, file.name.removeSuffix(".kt") + "Kt", previewFunction.name).filter { !it.isNullOrEmpty() }.joinToString(".")
    return Result.success(
      ComposePreviewActionContext(NlDesignSurface(file), sceneManager, ComposePreviewElementInstance<KtNamedFunction>(methodFqn),
                                  SmartPointerManager.createPointer<PsiFile>(file),
                                  previewFunction, sceneManager.render())
    )
  }
}
