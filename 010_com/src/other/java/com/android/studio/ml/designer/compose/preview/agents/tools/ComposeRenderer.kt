/*
 * Renders one Compose preview function from a Kotlin file and reports the outcome as a success or
 * error value. `render` first resolves the PSI file and its module inside read actions and builds
 * the preview's qualified name. It can optionally compile the file with fast preview and push the
 * output as a class loader overlay. It then finds the matching preview element, wraps its preview
 * XML in a light virtual file and awaits a render future for up to one minute. Failures at each
 * stage become `Error` responses, but coroutine cancellation is rethrown.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.rendering.api.ViewInfo
import com.android.studio.ml.bot.parse.getPackageName
import com.android.tools.compile.fast.isSuccess
import com.android.tools.configurations.Configuration
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.idea.rendering.AndroidBuildTargetReference
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.isSuccess
import com.android.tools.idea.uibuilder.model.NlComponentRegistrar
import com.android.tools.idea.util.androidFacet
import com.android.tools.preview.applyTo
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.core.util.toPsiFile

/** A utility class for all things Compose Rendering. */
object ComposeRenderer {

  /**
   * Outcome of `render`; callers branch on the two cases, and only `Success` carries a
   * `RenderResult`.
   */
  sealed interface ComposeRendererResponse {
    data class Success(val successMessage: String, val renderResult: RenderResult) :
      ComposeRendererResponse

    data class Error(val errorMessage: String) : ComposeRendererResponse
  }

  /**
   * Suspending function to render the composable named [composableName] inside the [file] file.
   */
  suspend fun render(
    project: Project,
    composableName: String,
    file: VirtualFile,
    shouldCompileFile: Boolean = false,
    useLayoutScanner: Boolean = false,
    showDecorations: Boolean = false,
    customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
    nlModelConsumer: ((NlModel) -> Unit)? = null,
  ): ComposeRendererResponse {
    val psiFile = readAction { file.toPsiFile(project) }
    if (psiFile == null) {
      return ComposeRendererResponse.Error("Failed to get PSI file")
    }

    val module = readAction { psiFile.module }
    if (module == null) {
      return ComposeRendererResponse.Error("Failed to get module")
    }

    // Computed before any compilation because the same name selects the preview element and
    // appears in the timeout message.
    val previewFqn = getPreviewFqn(psiFile, composableName)
    if (shouldCompileFile) {
      // compile the file and push its output as a class loader overlay
      val fastPreviewManager = FastPreviewManager.getInstance(project)
      val buildTargetReference = BuildTargetReference.gradleOnly(module)
      // `compileRequest` returns the compile result paired with the output directory that is
      // pushed as an overlay on success.
      val (result, outDir) = fastPreviewManager.compileRequest(psiFile, buildTargetReference)
      when {
        result.isSuccess -> {
          // The overlay is pushed before `getRenderResultFuture` is called, so it is in place when
          // the render is requested.
          ModuleClassLoaderOverlays.getInstance(buildTargetReference).pushOverlayPath(Path.of(outDir))
        }
        else -> {
          // A failed compile returns at once, so no render is attempted with stale classes.
          return ComposeRendererResponse.Error("The file ${file.name} failed to compile")
        }
      }
    }
    // This is null when the module has no Android facet, when no preview element matches
    // `previewFqn`, or when the element resolves to nothing.
    val renderResultFuture = getRenderResultFuture(project, module, file, previewFqn, useLayoutScanner, showDecorations, customViewInfoParser, nlModelConsumer)
    // The render is awaited without blocking the calling thread for up to one minute. A render that
    // takes longer or completes exceptionally is reported as an Error response.
    val renderResult = try {
      // With a null future the block yields null, which falls through to the final "Failed to
      // obtain RenderResult." error.
      withTimeout(TimeUnit.MINUTES.toMillis(1)) { renderResultFuture?.await() }
    }
    catch (e: TimeoutCancellationException) {
      return ComposeRendererResponse.Error("Rendering $previewFqn did not finish within one minute.")
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      return ComposeRendererResponse.Error("There was an error while trying to render the preview. Stack trace:\n${e.stackTraceToString()}")
    }
    if (renderResult != null) {
      if (renderResult.logger.hasErrors()) {
        // Only the first error-severity message that carries a throwable is reported. Errors
        // without a throwable fall through to the `isSuccess` check below.
        val errorTraceable = renderResult.logger.messages.find { it.severity == ProblemSeverity.ERROR && it.throwable != null }
        if (errorTraceable != null) {
          return ComposeRendererResponse.Error("Preview has Render Errors:\n${errorTraceable.throwable?.stackTraceToString()}")
        }
      }
      return when {
        // A result whose logger holds errors without throwables can still come back as `Success`
        // here if the render itself succeeded.
        renderResult.isSuccess -> ComposeRendererResponse.Success("Successfully rendered $previewFqn", renderResult)
        else ->
          ComposeRendererResponse.Error("There was an error while trying to render the preview." +
            (renderResult.renderResult.exception?.let { " Stack trace:\n${it.stackTraceToString()}" } ?: "") +
            (renderResult.renderResult.errorMessage?.let { "\nError message: $it" } ?: ""))
      }
    }
    return ComposeRendererResponse.Error("Failed to obtain RenderResult.")
  }

  private suspend fun getPreviewFqn(psiFile: PsiFile, composableName: String): String {
    // Builds the Kotlin file-facade class name. For example, "Greeting.kt" in package
    // "com.example" with composable "Preview1" gives "com.example.GreetingKt.Preview1". A name
    // without ".kt" is kept whole before "Kt" is appended.
    val fileClass = psiFile.name.removeSuffix(".kt") + "Kt"
    val packageName = readAction { psiFile.getPackageName() }
    return "$packageName.$fileClass.$composableName"
  }

  private suspend fun getRenderResultFuture(project: Project,
                                            module: Module,
                                            file: VirtualFile,
                                            previewFqn: String,
                                            useLayoutScanner: Boolean,
                                            showDecorations: Boolean,
                                            customViewInfoParser: ((Any) -> List<ViewInfo>)?,
                                            nlModelConsumer: ((NlModel) -> Unit)?) =
    module.androidFacet?.let { facet ->
      val previewElement = AnnotationFilePreviewElementFinder.findPreviewElements(project, file).find { previewElement -> previewElement.methodFqn == previewFqn }
      // Only the first resolved element is rendered; any others are ignored.
      previewElement?.resolve()?.firstOrNull()?.let { idElement ->
        val lightVirtualFile = ComposeAdapterLightVirtualFile("renderedPreviewElement.xml",
                                                              idElement.toPreviewXml().buildString(),
                                                              file)
        // The configuration modifier first applies the preview element's settings to the
        // configuration. It then hands the same configuration to `createNlModelForPreviewElement`,
        // passing the project as parent disposable, whose model goes to the optional consumer.
        return@let createRenderResultFuture(facet, lightVirtualFile,
                                            useLayoutScanner = useLayoutScanner,
                                            customContentHierarchyParser = customViewInfoParser,
                                            showDecorations = showDecorations,
                                            configurationModifier = {
                                              idElement.applyTo(it)
                                              nlModelConsumer?.let {consumer ->
                                                consumer(createNlModelForPreviewElement(project, facet, file, lightVirtualFile, it))
                                              }
                                            })
      }
    }

  /**
   * Builds an `NlModel` over the light preview file with the given configuration. Its build target
   * is derived from the facet and the original source file, not the light file.
   */
  private fun createNlModelForPreviewElement(
    parentDisposable: Disposable,
    facet: AndroidFacet,
    file: VirtualFile,
    lightVirtualFile: VirtualFile,
    configuration: Configuration
  ) = NlModel.Builder(
    parentDisposable,
    AndroidBuildTargetReference.from(facet, file),
    lightVirtualFile,
    configuration
  )
    .withComponentRegistrar(NlComponentRegistrar)
    .withXmlProvider { project, file ->
      val xmlFile = NlModel.getDefaultFile(project, file)
      // Attach the facet's module to the file user data
      xmlFile.putUserData(ModuleUtilCore.KEY_MODULE, facet.module)
      // The default file is returned after being tagged with the facet's module under
      // `KEY_MODULE`, so module lookups on it resolve to that module.
      xmlFile
    }.build()

}
