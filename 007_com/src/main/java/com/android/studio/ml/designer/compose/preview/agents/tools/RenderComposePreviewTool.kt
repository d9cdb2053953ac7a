/*
 * Renders one Compose Preview on behalf of an agent and reports whether it worked. The handler
 * resolves the path to a VirtualFile and then a PSI file, and builds the composable's JVM name. It
 * compiles the file with fast preview and pushes the compiled output as a class loader overlay. It
 * then finds the matching preview element and renders it through a generated XML adapter file.
 * Progress is published through a state flow that moves to InProgress before compiling and is set
 * to Success or Fail on each return.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.bot.parse.getPackageName
import com.android.tools.compile.fast.isSuccess
import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.isSuccess
import com.android.tools.idea.util.androidFacet
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderResult
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.render.RenderStatus
import com.google.aiplugin.agents.tools.render.RenderToolHandler
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.core.util.toPsiFile

/**
 * Tool that renders a Compose Preview and reports whether rendering succeeded.
 */
class RenderComposePreviewTool : Tool<RenderComposePreviewArgs> {

  override val name = "render_compose_preview"

  /**
   * Text shown to the agent as the tool contract; the two inputs it names are the fields this
   * handler reads from RenderComposePreviewArgs.
   */
  override val description = """
    Renders a Compose Preview and returns whether render was successful.
    Assumes the project was compiled successfully.
    Assumes the given file contains the given composable, and that the Composable is
    annotated with @Preview or a Multipreview annotation.
    
    The inputs of the tool are:
    - filePath: the absolute path of the file containing the Compose Preview function
    - composableName: the composable function (short) name.
    
    Returns: success or an error containing the failure reason or render error stack trace.
    """.trimIndent()

  override fun createHandler(context: ToolContext, args: RenderComposePreviewArgs): ToolHandler =
      Handler(context, args)

  /**
   * One handler is created per invocation, so its status flow describes only this render.
   */
  private class Handler(private val context: ToolContext, private val args: RenderComposePreviewArgs) : RenderToolHandler {

    override val renderTarget: String = args.composableName

    // Only this handler writes the backing flow; renderStatus exposes it read-only.
    private val _status = MutableStateFlow<RenderStatus>(RenderStatus.NotStarted())

    override val renderStatus: StateFlow<RenderStatus> = _status

    override suspend fun handle(): Response {
      val project = context.project
      val composableName = args.composableName
      // Passing true refreshes the VFS, so a file written just before the call can still be found;
      // only this failure uses ERR_FILE_NOT_FOUND, the rest use the default ERROR_OCCURRED.
      val file =
          VfsUtil.findFile(Paths.get(args.filePath), true)
          ?: return setErrorStatusAndReturnResponse(
              "File could not be found",
              ToolExecutionStatus.ERR_FILE_NOT_FOUND,
          )

      return render(file, project, composableName)
    }

    private fun setErrorStatusAndReturnResponse(
        errorMessage: String,
        executionStatus: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED,
    ): Response {
      // Setting Fail before returning keeps the status flow and the Response reporting the same
      // message.
      _status.value = RenderStatus.Fail(errorMessage)
      return Response(errorMessage = errorMessage, status = executionStatus)
    }

    // Builds the JVM name of a top-level composable: <package>.<FileName>Kt.<composable>
    private suspend fun getPreviewFqn(psiFile: PsiFile, composableName: String): String {
      // For Greeting.kt in package com.example with composable GreetingPreview this gives
      // com.example.GreetingKt.GreetingPreview, which must equal a preview's methodFqn later or
      // nothing renders.
      val className = psiFile.name.removeSuffix(".kt") + "Kt"
      val packageName = readAction { getPackageName(psiFile) }
      return "$packageName.$className.$composableName"
    }

    private suspend fun render(file: VirtualFile, project: Project, composableName: String): Response {
      val psiFile = file.toPsiFile(project) ?: return setErrorStatusAndReturnResponse("Failed to get PSI file")

      val previewFqn = getPreviewFqn(psiFile, composableName)

      val module: Module = readAction { psiFile.module } ?: return setErrorStatusAndReturnResponse("Failed to get module")
      val fastPreviewManager = FastPreviewManager.getInstance(project)
      val buildTargetReference = BuildTargetReference.gradleOnly(module)

      // PSI and module failures above return before this, so their status goes straight from
      // NotStarted to Fail.
      _status.value = RenderStatus.InProgress()

      val (compileResult, outputPath) = fastPreviewManager.compileRequest(psiFile, buildTargetReference)
      if (!compileResult.isSuccess()) {
        return setErrorStatusAndReturnResponse("The file ${file.name} failed to compile")
      }

      // Compilation must succeed before this push, so the renderer can load the classes just
      // written to outputPath.
      ModuleClassLoaderOverlays.getInstance(buildTargetReference).pushOverlayPath(Path.of(outputPath))

      val renderResult =
          try {
            // One minute is 60000 ms; a timeout, a null future or any non-cancellation exception
            // all become null and end in the same error.
            withTimeoutOrNull(TimeUnit.MINUTES.toMillis(1)) {
              getRenderResultFuture(project, module, file, previewFqn)?.await()
            }
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            null
          } ?: return setErrorStatusAndReturnResponse("Failed to obtain RenderResult.")

      if (renderResult.isSuccess()) {
        // The rendered image travels with the Success status for observers of renderStatus, while
        // the Response carries only text.
        _status.value = RenderStatus.Success(renderResult.renderedImage.copy)
        return Response("Successfully rendered $previewFqn", status = ToolExecutionStatus.OK)
      }

      if (renderResult.logger.hasErrors()) {
        // Only error-severity messages that carry a throwable qualify; if none does, control falls
        // through to the generic message below.
        val problem = renderResult.logger.getMessages().firstOrNull {it.getSeverity() == ProblemSeverity.ERROR && it.getThrowable() != null}
        if (problem != null) {
          return setErrorStatusAndReturnResponse("Preview has Render Errors:\n ${problem.getThrowable()?.stackTraceToString()}")
        }
      }

      val exception = renderResult.renderResult.getException()
      val errorMessage = renderResult.renderResult.getErrorMessage()
      // Each part is optional, so with neither an exception nor an error message only the first
      // sentence is returned.
      val unexpectedError =
        "There was an error while trying to render the preview." +
        (if(exception == null) "" else " Stack trace:\n ${exception.stackTraceToString()}") +
        (if(errorMessage == null) "" else "\nError message: $errorMessage")
      return setErrorStatusAndReturnResponse(unexpectedError)

    }

    private suspend fun getRenderResultFuture(
        project: Project,
        module: Module,
        file: VirtualFile,
        previewFqn: String,
    ): CompletableFuture<RenderResult>? {
      // Without an Android facet the null result makes the caller report that no RenderResult was
      // obtained.
      val facet = module.androidFacet ?: return null
      // Matching uses the exact JVM name from getPreviewFqn, and the first match is resolved; if
      // that resolution yields several elements, as a multipreview can, only the first is
      // rendered.
      val previewElement =
          AnnotationFilePreviewElementFinder.findPreviewElements(project, file)
              .firstOrNull { it.methodFqn == previewFqn }
              ?.resolve()
              ?.firstOrNull() ?: return null

      // The preview XML is wrapped in a light file tied to the source file, and that wrapper is
      // what createRenderResultFuture renders.
      val composeFile =
          ComposeAdapterLightVirtualFile(
              "renderedPreviewElement.xml", previewElement.toPreviewXml().buildString(), file)
      return createRenderResultFuture(facet, composeFile)
    }
  }
}
