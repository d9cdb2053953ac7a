/*
 * Collects every named Kotlin function in the file and keeps those that isPreviewTarget accepts.
 * It passes their names, in PSI order, to generateComposePreviews, and gathers them inside a read
 * action.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

/** Generates a `@Preview` for each Composable function of the file. */
open class GenerateComposePreviewsForFileAction(previewGenerator: ComposePreviewGenerator) :
  GenerateComposePreviewBaseAction("Generate Compose Previews for this File", previewGenerator) {

  override fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable> {
    val file = e.getData(CommonDataKeys.PSI_FILE) as? KtFile ?: return emptyList()
    // findChildrenOfType searches every descendant, so local functions and class members are
    // checked too. Functions without a name are dropped.
    return PsiTreeUtil.findChildrenOfType(file, KtNamedFunction::class.java)
      .filter { it.isPreviewTarget() }
      .mapNotNull { it.name?.let(::TargetComposable) }
  }

  override fun isActionFlagEnabled(): Boolean = StudioBotFlags.getInstance().isComposePreviewGenerateAllPreviewsForFileEnabled()

  override fun actionPerformed(e: AnActionEvent) = generateComposePreviews(e, runReadAction { getTargetComposableFunctions(e) })
}
