// Stand-in for the host's com.android.tools.idea.preview.rendering.createRenderResultFuture: renders the layout [file]
// that hosts a preview. The host runs layoutlib; this stand-in finds the @Preview function the layout names in its
// origin file and draws it with the plain preview picture (LayoutlibSceneManager's stand-in); a function it cannot find
// ends the render with an error. The render's configuration is a default one that [configurationModifier] changes
// first; its views are the ones [customContentHierarchyParser] reads from the content (the function), none without
// one. There is no layout scanner, class loading or decoration here.
package com.android.tools.idea.preview.rendering

import com.android.ide.common.rendering.api.Result
import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.configurations.Configuration
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderLogger
import com.android.tools.rendering.RenderContext
import com.android.tools.rendering.RenderProblem
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.util.concurrent.CompletableFuture
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

fun createRenderResultFuture(facet: AndroidFacet, file: VirtualFile, privateClassLoader: Boolean = false, useLayoutScanner: Boolean = false,
                             classesToPreload: Collection<String>? = null, customContentHierarchyParser: ((Any) -> List<ViewInfo>)? = null,
                             showDecorations: Boolean = false,
                             configurationModifier: (Configuration) -> Unit = {}): CompletableFuture<RenderResult> = CompletableFuture.supplyAsync {
  val layout = file as? ComposeAdapterLightVirtualFile
  val fqn = layout?.let { Regex("composableName=\"([^\"]+)\"").find(it.content)?.groupValues?.get(1) }
  val function = if (layout == null || fqn == null) null else runReadAction {
    (PsiManager.getInstance(facet.module.project).findFile(layout.originFile) as? KtFile)?.declarations
      ?.filterIsInstance<KtNamedFunction>()?.firstOrNull { it.name == fqn.substringAfterLast('.') }
  }
  if (function == null) {
    val message = "No composable $fqn in ${layout?.originFile?.name ?: file.name}"
    RenderResult(Result.error(message), RenderLogger(listOf(RenderProblem(ProblemSeverity.ERROR, message))), RenderResult.Image(null))
  }
  else {
    val configuration = Configuration().also(configurationModifier)
    RenderResult(Result.success(), RenderLogger(), RenderResult.Image(LayoutlibSceneManager(function).render()),
                 customContentHierarchyParser?.invoke(function).orEmpty(), RenderContext(configuration))
  }
}
