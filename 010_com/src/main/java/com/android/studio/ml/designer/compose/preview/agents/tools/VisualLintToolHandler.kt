/*
 * Renders one Compose preview and runs visual lint on the result, returning the issues found as
 * Markdown-style text in a tool response. handle() reads the composable name and its file under
 * read actions and rejects files excluded from AI use. It then renders through ComposeRenderer,
 * which hands back the NlModel through a callback. On success, analyzeWithVisualLint applies the
 * preview's locale and instance id, runs the lint service and formats the provider's issues with
 * formatIssues.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.resources.Locale
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.util.projectRelativePath
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.uibuilder.scene.accessibilityBasedHierarchyParser
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintService
import com.android.tools.rendering.RenderResult
import com.android.tools.visuallint.VisualLintBaseConfigIssues
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project

/**
 * The lint service defaults to the project's instance, and a caller can pass another in its place.
 */
class VisualLintToolHandler(
  private val composePreviewActionContext: ComposePreviewActionContext,
  private val project: Project,
  private val visualLintService: VisualLintService = VisualLintService.getInstance(project),
) : ToolHandler {

  override suspend fun handle(): Response {
    // Each lookup runs in its own read action. A missing name or file returns a response built
    // with the error field, while later failures use errorMessage plus a status.
    val composableName = readAction { composePreviewActionContext.previewFunction.name } ?: return Response(error = "Can't find the composable name.")
    val virtualFile = readAction { composePreviewActionContext.filePointer.virtualFile } ?: return Response(error = "Can't find the file.")
    // The exclusion check comes before rendering, so an excluded file is never rendered or
    // analysed.
    if (readAction { AiExcludeService.getInstance(project).isFileExcluded(virtualFile) }) {
      return Response(errorMessage = "File blocked by aiexclude", status = Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }

    // Only the render callback sets this. If the callback never runs, a successful render still
    // ends in the "NlModel not initialized" error below.
    var nlModel: NlModel? = null
    return when (val renderResponse =
      ComposeRenderer.render(
        project,
        composableName,
        virtualFile,
        useLayoutScanner = true,
        customViewInfoParser = accessibilityBasedHierarchyParser,
      ) { nlModel = it }) {
      is ComposeRenderer.ComposeRendererResponse.Success -> {
        nlModel?.let {
          renderResponse.renderResult.analyzeWithVisualLint(it)
        } ?: Response(errorMessage = "NlModel not initialized.", status = Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      is ComposeRenderer.ComposeRendererResponse.Error ->
        Response(errorMessage = renderResponse.errorMessage, status = Response.ToolExecutionStatus.ERROR_OCCURRED)
    }
  }

  private fun RenderResult.analyzeWithVisualLint(nlModel: NlModel): Response {
    val toolIssueProvider = VisualLintToolProvider(project)

    // A blank preview locale is replaced with "__" before Locale.create, so an empty string
    // becomes "__" rather than being passed through as is.
    val previewLocale = composePreviewActionContext.previewInstance.configuration.locale.ifBlank { "__" }
    // This only takes effect when the render result has a render context; otherwise the locale is
    // left untouched.
    renderContext?.configuration?.locale = Locale.create(previewLocale)
    // The instance id is set on the provider before the analysis call, and the provider's issues
    // are read only after that call returns.
    toolIssueProvider.setUiCheckInstanceId(composePreviewActionContext.previewInstance.instanceId)
    visualLintService.analyzeAfterModelUpdate(
      toolIssueProvider,
      this,
      nlModel,
      VisualLintBaseConfigIssues(),
      false,
    )

    return Response(
      toolIssueProvider.issues.formatIssues(project),
      status = Response.ToolExecutionStatus.OK
    )
  }

  /**
   * Issues are numbered from 1 in iteration order, and an empty collection yields the fixed text
   * "No issues found".
   */
  fun Collection<VisualLintRenderIssue>.formatIssues(project: Project): String {
    if (this.isEmpty()) return "No issues found"

    return buildString {
      this@formatIssues.forEachIndexed { index, issue ->
        appendLine("## Issue ${index + 1}")
        appendLine("Summary: ${issue.summary}")
        appendLine(issue.description)
        appendLine()

        if (issue.affectedFilesWithNavigatable.isNotEmpty()) {
          appendLine("Issue found when rendering and analyzing the accessibility issues in the following files:")
          appendLine(issue.affectedFilesWithNavigatable.joinToString("\n") { projectRelativePath(it, project) })
          appendLine()
        }

        // Show a single file and line: the navigatable's file, or else the first affected file.
        val navigatableFile = (issue.navigatable as? OpenFileDescriptor)?.file ?: issue.affectedFiles.firstOrNull()
        // The printed line is lineNumber + 1, so a lineNumber of 0 shows as "path:1".
        val affectedFileAndLine = navigatableFile?.let { "${projectRelativePath(it, project)}:${issue.lineNumber + 1}" } ?: "Not available"
        val snippet = issue.componentSignature ?: "Not available"
        appendLine("### Extra Information")
        appendLine("- Affected file and line number: ${affectedFileAndLine}")
        appendLine("- Code snippet: $snippet")
        appendLine()

        appendLine("### Configurations where the issue happens")
        // Each model writes its own block, and a missing device state prints the orientation as
        // "Not available".
        issue.models.forEach { model ->
          appendLine("#### Model Display Name: ${model.displaySettings.modelDisplayName.value}")
          appendLine("- UI Mode: ${model.configuration.uiMode.name}")
          appendLine("- Night Mode: ${model.configuration.nightMode.name}")
          appendLine("- Font Scale: ${model.configuration.fontScale}")
          appendLine("- Density: ${model.configuration.density.dpiValue}")
          appendLine("- Device Orientation: ${model.configuration.deviceState?.orientation?.name ?: "Not available"}")
          appendLine()
        }
        // Each issue ends with a separator line.
        appendLine("---")
      }
    }
  }
}
