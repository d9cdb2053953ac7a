/*
 * Renders one Compose preview function into a layout-render result and reports the outcome as a
 * success or an error message. The name-based entry point resolves the PSI file, its module and
 * the preview element, then hands off to the element-based entry point. That one can fast-compile
 * the file first and push the compiled output as a class loader overlay. It then turns the preview
 * into XML in a light virtual file, renders it, awaits the result with a one-minute limit, and
 * maps render-logger errors, exceptions and success into the sealed response.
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
import com.android.tools.idea.rendering.RenderUtils
import com.android.tools.idea.uibuilder.model.NlComponentRegistrar
import com.android.tools.idea.util.androidFacet
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.applyTo
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.core.util.toPsiFile

@Suppress("UnstableApiUsage")
internal object ComposeRenderer {
    /**
     * Result of every render call: callers branch on Success, which carries the RenderResult, or
     * Error, which carries only a human-readable message.
     */
    sealed interface ComposeRendererResponse {
        data class Success(val successMessage: String, val renderResult: RenderResult) :
            ComposeRendererResponse

        data class Error(val errorMessage: String) : ComposeRendererResponse
    }

    /**
     * Each lookup failure here returns an Error with a fixed message instead of throwing. PSI and
     * module access run inside readAction.
     */
    suspend fun render(
        project: Project,
        composableName: String,
        virtualFile: VirtualFile,
        shouldCompileFile: Boolean = false,
        useLayoutScanner: Boolean = false,
        showDecorations: Boolean = false,
        customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
        nlModelConsumer: ((NlModel) -> Unit)? = null,
    ): ComposeRendererResponse {
        val psiFile =
            readAction { virtualFile.toPsiFile(project) }
                ?: return ComposeRendererResponse.Error("Failed to get PSI file.")
        val module =
            readAction { psiFile.module }
                ?: return ComposeRendererResponse.Error("Failed to get module.")
        // The element is matched by the fully qualified name built in getPreviewFqn, so it depends
        // on the file name and package, not just the composable name.
        val previewElement =
            psiFile.findPreviewElement(project, composableName)
                ?: return ComposeRendererResponse.Error("Failed to find preview element.")

        return render(
            project,
            previewElement,
            psiFile,
            module,
            shouldCompileFile,
            useLayoutScanner,
            showDecorations,
            customViewInfoParser,
            nlModelConsumer,
        )
    }

    /**
     * Failures in compiling, rendering or the render logger all come back as Error values. Only
     * coroutine cancellation escapes as an exception.
     */
    suspend fun render(
        project: Project,
        previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
        psiFile: PsiFile,
        module: Module,
        shouldCompileFile: Boolean = false,
        useLayoutScanner: Boolean = false,
        showDecorations: Boolean = false,
        customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
        nlModelConsumer: ((NlModel) -> Unit)? = null,
    ): ComposeRendererResponse {
        // A module without an Android facet cannot be rendered, so this returns before any
        // compilation happens.
        val facet =
            module.androidFacet
                ?: return ComposeRendererResponse.Error("Failed to obtain RenderResult.")
        if (shouldCompileFile) {
            // The same build target reference is used both to compile and to register the overlay,
            // so the class loader for that target sees the new classes.
            val buildTargetReference = BuildTargetReference.gradleOnly(module)
            val outputPath =
                FastPreviewManager.getInstance(project)
                    .compileRequest(psiFile, buildTargetReference)
            // The first element of the pair is the compile status and the second is the output
            // directory path. On failure, no overlay is pushed.
            if (!outputPath.first.isSuccess()) {
                return ComposeRendererResponse.Error("The file ${psiFile.name} failed to compile")
            }
            // Make the freshly compiled classes visible to the preview class loader.
            ModuleClassLoaderOverlays.getInstance(buildTargetReference)
                .pushOverlayPath(Path.of(outputPath.second))
        }
        // The `!!` throws a NullPointerException if the PSI file has no backing virtual file.
        val renderResultFuture =
            getRenderResultFuture(
                project,
                previewElement,
                facet,
                psiFile.virtualFile!!,
                useLayoutScanner,
                showDecorations,
                customViewInfoParser,
                nlModelConsumer,
            )
        // The render is awaited without blocking the calling thread for up to one minute. A render
        // that takes longer or completes exceptionally is reported as an Error response.
        val renderResult =
            try {
                withTimeout(TimeUnit.MINUTES.toMillis(1)) { renderResultFuture.await() }
            } catch (e: TimeoutCancellationException) {
                // TimeoutCancellationException is a subclass of CancellationException, so this
                // catch must come before the next one, or timeouts would be rethrown instead of
                // reported.
                return ComposeRendererResponse.Error("Rendering ${previewElement.methodFqn} did not finish within one minute.")
            } catch (e: CancellationException) {
                // Real coroutine cancellation is rethrown so the caller's scope stops, rather than
                // being turned into an Error by the generic catch below.
                throw e
            } catch (e: Exception) {
                return ComposeRendererResponse.Error("There was an error while trying to render the preview. Stack trace:\n${e.stackTraceToString()}")
            }
        val renderLogger = renderResult.logger

        // Only ERROR-severity messages that carry a throwable are reported here, and only the
        // first. If the logger has errors but none has a throwable, control falls through to the
        // success check below.
        if (renderLogger.hasErrors()) {
            val renderError =
                renderLogger.getMessages()
                    .filter { it.getSeverity() == ProblemSeverity.ERROR && it.getThrowable() != null }
                    .firstOrNull()
            if (renderError != null) {
                val message =
                    "Preview has Render Errors:" + "\n${renderError.getThrowable()?.stackTraceToString()}"
                return ComposeRendererResponse.Error(message)
            }
        }

        if (renderResult.isSuccess()) {
            return ComposeRendererResponse.Success(
                "Successfully rendered ${previewElement.methodFqn}",
                renderResult,
            )
        } else {
            // The exception and the error message are both optional. If both are null, the text is
            // just the base sentence. If both are present, the stack trace comes before the
            // message line.
            val renderException = renderResult.renderResult.getException()
            val renderExceptionMessage = renderResult.renderResult.getErrorMessage()
            val errorMessage =
                "There was an error while trying to render the preview." +
                    (if (renderException == null) {
                        ""
                    } else {
                        " Stack trace:\n" + renderException.stackTraceToString()
                    }) +
                    if (renderExceptionMessage == null) {
                        ""
                    } else {
                        "\nError message: $renderExceptionMessage"
                    }
            return ComposeRendererResponse.Error(errorMessage)
        }
    }

    /**
     * Builds the name of the Kotlin file-level class. For example, file "Greeting.kt" in package
     * "com.example" with composable "MyPreview" gives "com.example.GreetingKt.MyPreview". Only a
     * ".kt" suffix is stripped.
     */
    suspend fun getPreviewFqn(psiFile: PsiFile, composableName: String): String {
        val composableFile = psiFile.name.removeSuffix(".kt") + "Kt"
        val qualifiedName = "${readAction { psiFile.getPackageName() }}.${composableFile}.${composableName}"

        return qualifiedName
    }

    /**
     * Serializes the preview element to XML and wraps it in a light virtual file tied to the
     * source file, so the renderer treats the preview as a layout.
     */
    private fun getRenderResultFuture(
        project: Project,
        previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
        facet: AndroidFacet,
        file: VirtualFile,
        useLayoutScanner: Boolean,
        showDecorations: Boolean,
        customViewInfoParser: ((Any) -> List<ViewInfo>)?,
        nlModelConsumer: ((NlModel) -> Unit)?,
    ): CompletableFuture<RenderResult> {
        val renderTaskContent = previewElement.toPreviewXml().buildString()
        val lightVirtualFile =
            ComposeAdapterLightVirtualFile("renderedPreviewElement.xml", renderTaskContent, file)
        return createRenderResultFuture(
            facet,
            lightVirtualFile,
            false,
            useLayoutScanner,
            null,
            customViewInfoParser,
            showDecorations,
            {
                // The lambda receives the render Configuration. The cache for it is cleared before
                // the preview element's settings are applied, and an NlModel is built only when a
                // consumer was supplied.
                RenderUtils.clearCache(listOf(it))
                previewElement.applyTo(it)
                nlModelConsumer?.invoke(
                    createNlModelForPreviewElement(
                        project,
                        facet,
                        file,
                        lightVirtualFile,
                        it,
                    )
                )
            },
        )
    }

    /**
     * Only the first annotated element with a matching name is used, and only the first instance
     * it resolves to. Returns null if none match.
     */
    suspend fun PsiFile.findPreviewElement(
        project: Project,
        composableName: String,
    ): ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>? {
        val previewFqn = getPreviewFqn(this, composableName)
        @Suppress("UNCHECKED_CAST")
        val previewElement =
            AnnotationFilePreviewElementFinder.findPreviewElements(project, virtualFile!!)
                .firstOrNull { it.methodFqn == previewFqn }
                ?.resolve()
                ?.firstOrNull() as
                ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>?

        return previewElement
    }

    /**
     * Builds a design model over the generated XML file, using the build target derived from the
     * facet and the original source file.
     */
    private fun createNlModelForPreviewElement(
        parentDisposable: Disposable,
        facet: AndroidFacet,
        file: VirtualFile,
        lightVirtualFile: VirtualFile,
        configuration: Configuration,
    ): NlModel =
        NlModel.Builder(
                parentDisposable,
                AndroidBuildTargetReference.from(facet, file),
                lightVirtualFile,
                configuration,
            )
            .withComponentRegistrar(NlComponentRegistrar)
            .withXmlProvider { project, virtualFile ->
                val xmlFile = NlModel.getDefaultFile(project, virtualFile)
                // Attaching the facet's module to the XML file makes module lookups on the
                // generated file resolve to the same module as the source.
                xmlFile.putUserData(ModuleUtilCore.KEY_MODULE, facet.module)
                xmlFile
            }
            .build()
}
