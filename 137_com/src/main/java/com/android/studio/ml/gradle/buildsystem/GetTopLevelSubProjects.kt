/*
 * Returns, as a JSON array, the artifacts that topLevelArtifacts selects for the project. The tool
 * takes no arguments, so its Handler holds only the context. Under an IntelliJ read action and
 * within handleCheckingSyncState, it builds the modules map keyed by Gradle path and passes it
 * with the project to topLevelArtifacts. It then serializes the result with the Gson instance from
 * createGson. A project with no modules ends in the no-modules error rather than an empty array.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.studiobot.agentsdk.tools.NoArgs
import com.intellij.openapi.application.readAction
import org.jetbrains.annotations.Nls

/**
 * Represents a tool that retrieves the main artifacts of the top level sub-projects.
 */
@ToolDescription(
  summary = "Returns the main artifacts of the top level sub-projects",
  instructions =
    "Top level sub-projects means that they are not consumed by other projects. This includes apps and libraries with no consumers.",
)
@ToolResult(
  description =
    """Returns a JSON array of objects containing the following information:
- subproject_path: Gradle path of the sub-project
- artifact_name: Name of the artifact in this sub-project
Returns an empty array ([]) if no artifacts are found."""
)
class GetTopLevelSubProjects : Tool<NoArgs>, GradleTool<NoArgs> {

  companion object {

    const val NAME = "get_top_level_sub_projects"
  }

  override val name: String = NAME

  /**
   * Icon for this tool, taken from AndroidToolIcon.
   */
  override val icon = AndroidToolIcon.GRADLE_SUBPROJECT

  @Nls
  override fun getRunningDisplayText(
    args: NoArgs,
  ): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getTopLevelSubProjects.running")

  @Nls
  override fun getCompletedDisplayText(
    args: NoArgs,
  ): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getTopLevelSubProjects.completed")

  override fun createHandler(
    context: ToolContext,
    args: NoArgs,
  ): ToolHandler = Handler(context)

  /**
   * Only the context is kept, since NoArgs carries no data for the lookup.
   */
  private class Handler(private val context: ToolContext) : ToolHandler {
    override suspend fun handle(): Response =
      readAction {
        val project = context.project
        handleCheckingSyncState(project) {
          val modulesByGradlePath = buildModulesMap(project)

          // This check comes before topLevelArtifacts, so an empty module map is reported as an
          // error and never reaches the empty-array result.
          if (modulesByGradlePath.isEmpty()) {
            return@handleCheckingSyncState errorNoModules()
          }

          val matchingArtifacts =
            topLevelArtifacts(project = project, modulesByGradlePath = modulesByGradlePath)

          // The result is serialized as is, so an empty collection becomes [] and still counts as
          // a success.
          val resultJson = createGson().toJson(matchingArtifacts)
          successResponse(resultJson)
        }
      }
  }
}
