/*
 * Lists a sub-project's test source sets as artifacts. Inside a read action, and only when the
 * sync state allows, it maps Gradle paths to their projects and looks up the requested path. Every
 * source set other than "main" and "testFixtures" becomes a coordinate, and the coordinates are
 * answered as a JSON array. A project with no modules or an unknown path gives an error response
 * instead.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction

/** The test artifacts (test source sets) of a sub-project, as get_test_task_for_artifact takes them. */
@ToolDescription(
  summary = "Returns the test artifacts of the given sub-project",
  instructions = "The project path can be queried via tools like get_gradle_artifact_from_file.",
)
@ToolResult(
  description =
    """Returns a JSON array of objects containing the following information:
- subproject_path: Gradle path of the sub-project
- artifact_name: Name of the test artifact in this sub-project
Returns an empty array ([]) if the sub-project has no test artifacts."""
)
class GetTestArtifacts : Tool<ProjectCoordinate>, GradleTool<ProjectCoordinate> {
  override val name: String = NAME

  override fun createHandler(context: ToolContext, args: ProjectCoordinate): ToolHandler =
    object : ToolHandler {
      override suspend fun handle(): Response = readAction {
        handleCheckingSyncState(context.project) {
          val modulesByGradlePath = buildModulesMap(context.project)
          if (modulesByGradlePath.isEmpty()) return@handleCheckingSyncState errorNoModules()
          val projectData = modulesByGradlePath[args.subproject_path] ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
          // Everything else counts as a test artifact, e.g. "unitTest" and "androidTest".
          val testArtifacts = projectData.sourceSetModules
            .filter { it.sourceSetName != "main" && it.sourceSetName != "testFixtures" }
            .map { it.toArtifact(args.subproject_path) }
          // A sub-project with only main and testFixtures gives an empty list, written as "[]".
          successResponse(createGson().toJson(testArtifacts))
        }
      }
    }

  companion object {
    const val NAME = "get_test_artifacts_for_sub_project"
  }
}
