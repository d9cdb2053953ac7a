/*
 * Finds the Composable function that holds the editor's caret and hands it to the base action's
 * generateComposePreviews as a single TargetComposable. isPreviewTarget decides whether a function
 * qualifies. actionPerformed looks up the target inside a read action because the lookup walks the
 * PSI tree.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

/** Generates a `@Preview` for the Composable function that holds the editor's caret. */
open class GenerateComposePreviewAction(previewGenerator: ComposePreviewGenerator) :
  GenerateComposePreviewBaseAction("Generate Compose Preview", previewGenerator) {

  override fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable> {
    val file = e.getData(CommonDataKeys.PSI_FILE) as? KtFile ?: return emptyList()
    val offset = e.getData(CommonDataKeys.EDITOR)?.caretModel?.offset ?: return emptyList()
    // Because the strict flag is false, the element at the caret counts too. When the caret sits
    // in a nested function, the innermost one is taken.
    val function = PsiTreeUtil.getParentOfType(file.findElementAt(offset), KtNamedFunction::class.java, false)
    // The list is empty if the caret is outside every function. It is also empty if the function
    // is not a Composable, is already a preview, or has no name.
    return listOfNotNull(function?.takeIf { it.isPreviewTarget() }?.name?.let(::TargetComposable))
  }

  override fun isActionFlagEnabled(): Boolean = StudioBotFlags.getInstance().isComposePreviewGeneratePreviewEnabled()

  override fun actionPerformed(e: AnActionEvent) = generateComposePreviews(e, runReadAction { getTargetComposableFunctions(e) })
}

/** Whether this is a Composable function that is no preview itself. */
internal fun KtNamedFunction.isPreviewTarget(): Boolean {
  // Annotations are matched by short name only. Any annotation named Composable counts, whatever
  // its package. A function with both @Composable and @Preview yields false.
  val annotations = annotationEntries.mapNotNull { it.shortName?.asString() }
  return "Composable" in annotations && "Preview" !in annotations
}
