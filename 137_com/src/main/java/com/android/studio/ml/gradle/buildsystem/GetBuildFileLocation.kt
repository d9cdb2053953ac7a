/*
 * Answers an agent request for a Gradle sub-project path with the absolute path of that
 * sub-project's build file. The tool object supplies the timeline display texts and creates a new
 * Handler for each call. The Handler reads the project model inside a read action and runs its
 * search as the block passed to handleCheckingSyncState. It either returns the build file path as
 * a success, or reports that no module matches the path or that the matched module has no build
 * file.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.gradle.project.facet.gradle.GradleFacet
import com.android.tools.idea.gradle.project.model.getGradleModuleModel
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.facet.ProjectFacetManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Returns the location of the build file for the given sub-project",
  instructions =
    "The project path can be queried via tools like get_gradle_artifact_from_file.",
)
@ToolResult(description = "The path to the build file or an error if it the sub-project was not found.")
class GetBuildFileLocation : Tool<ProjectCoordinate>, GradleTool<ProjectCoordinate> {
  override val name: String = NAME

  @Nls
  override fun getRunningDisplayText(args: ProjectCoordinate): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getBuildFileLocation.running", args.subproject_path)

  @Nls
  override fun getCompletedDisplayText(args: ProjectCoordinate): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getBuildFileLocation.completed", args.subproject_path)

  override fun createHandler(
    context: ToolContext,
    args: ProjectCoordinate,
  ): ToolHandler = Handler(context, args)

  private class Handler(
    private val context: ToolContext,
    private val args: ProjectCoordinate,
  ) : ToolHandler {
    // The facet and module-model reads run under readAction. The response is whatever
    // handleCheckingSyncState returns for the search block.
    override suspend fun handle(): Response {
      return readAction {
        val project = context.project
        return@readAction handleCheckingSyncState(project) {
          val facetManager = ProjectFacetManager.getInstance(project)
          val facets = facetManager.getFacets(GradleFacet.getFacetTypeId())
          val matchModule: Module? =
            facets.firstNotNullOfOrNull { gradleFacet ->
              ProgressManager.checkCanceled()
              val module = gradleFacet.module
              val gradlePath = ExternalSystemModulePropertyManager.getInstance(module).linkedProjectId ?: return@firstNotNullOfOrNull null
              if (gradlePath == args.subproject_path) module else null
            }
          if (matchModule != null) {
            // If either the Gradle module model or its buildFilePath is null, the result is
            // errorNoBuildFile rather than module-not-found.
            val buildFilePath = getGradleModuleModel(matchModule)?.buildFilePath?.absolutePath
            buildFilePath?.let { successResponse(it) } ?: errorNoBuildFile(args.subproject_path)
          }
          else errorModuleNotFound(args.subproject_path)
        }
      }
    }
  }

  companion object {
    /**
     * Tool name exposed through the name property.
     */
    const val NAME = "get_build_file_location"
  }
}
