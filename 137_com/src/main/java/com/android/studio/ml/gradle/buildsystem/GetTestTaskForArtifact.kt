/*
 * Answers an agent's request for the Gradle task that runs the tests of one artifact in a
 * sub-project. The tool object supplies its name and the timeline texts built from the coordinate,
 * and creates a Handler for each call. Under an IntelliJ read action and inside
 * handleCheckingSyncState, the Handler builds a modules map keyed by Gradle path. It then finds
 * the sub-project, then the source set named like the artifact, and reads that source set's tasks
 * data. Each failed lookup returns its own error, so the caller learns which step failed.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction
import org.jetbrains.annotations.Nls

/**
 * Represents a tool that retrieves the name of the gradle task associated to run the test source
 * set artifacts of specified Android modules.
 */
@ToolDescription(
  summary = "Returns the name of the task to run a test for the given artifact",
  instructions =
    "Use this to know how to run the tests on an artifact. If you need to find this artifact, you can use get_test_artifacts_for_sub_project from the main artifact. This must be called on a test artifact type only.\n\nThe input should not be inferred from path and other data. It should be based on returned values of get_gradle_artifact_from_file.",
)
@ToolResult(description = "A task name to run tests in Gradle")
class GetTestTaskForArtifact : Tool<ArtifactCoordinate>, GradleTool<ArtifactCoordinate> {

  companion object {
    const val NAME = "get_test_task_for_artifact"
  }

  /**
   * The name comes from the companion constant, so the same string can be used without creating an
   * instance.
   */
  override val name: String = NAME

  /**
   * The sub-project path and artifact name are the first and second message parameters, in that
   * order, for both the running and completed texts.
   */
  @Nls
  override fun getRunningDisplayText(
    args: ArtifactCoordinate,
  ) =
    SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.gradle.getTestTask.running",
      args.subproject_path,
      args.artifact_name,
    )

  @Nls
  override fun getCompletedDisplayText(
    args: ArtifactCoordinate,
  ): String =
    SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.gradle.getTestTask.completed",
      args.subproject_path,
      args.artifact_name,
    )

  /**
   * A new Handler is made per call and only keeps the context and coordinate; no lookup happens
   * until handle runs.
   */
  override fun createHandler(
    context: ToolContext,
    args: ArtifactCoordinate,
  ): ToolHandler = Handler(context, args)

  private class Handler(
    private val context: ToolContext,
    private val args: ArtifactCoordinate,
  ) : ToolHandler {
    // Reading inside readAction keeps the project model consistent while the map and source sets
    // are read; the block's result is the response.
    override suspend fun handle(): Response =
      readAction {
        val project = context.project
        handleCheckingSyncState(project) {
          val modulesByGradlePath = buildModulesMap(project)

          // Checked first so a project with no modules at all gets a different error from an
          // unknown sub-project path.
          if (modulesByGradlePath.isEmpty()) {
            return@handleCheckingSyncState errorNoModules()
          }

          val projectData =
            modulesByGradlePath[args.subproject_path]
              ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
          // Matching is exact equality of sourceSetName with artifact_name; if several source sets
          // share the name, find takes the first.
          val sourceSetData =
            projectData.sourceSetModules.find { it.sourceSetName == args.artifact_name }
              ?: return@handleCheckingSyncState errorArtifactNotFoundInProject(
                args.artifact_name,
                args.subproject_path,
              )

          // Get the test task for this artifact
          val testTask = sourceSetData.findTasksData().testTask
          // A null testTask, or a null from successResponse, falls through to the missing-data
          // error below; otherwise fullTaskPath combines the sub-project path with the task name.
          if (testTask != null) {
            successResponse(fullTaskPath(args.subproject_path, testTask))?.let {
              return@handleCheckingSyncState it
            }
          }

          // No test task is known for this artifact
          return@handleCheckingSyncState Response.error(
            "Missing test data for artifact '${args.artifact_name}' for gradle project ${args.subproject_path}",
            Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA,
          )
        }
      }
  }
}
