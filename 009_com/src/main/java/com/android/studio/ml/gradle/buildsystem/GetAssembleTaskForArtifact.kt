/*
 * Maps a Gradle artifact to the task that assembles it. Under a read action and the sync check,
 * the handler resolves the subproject path through buildModulesMap, picks the source set named by
 * artifact_name, and reads assembleTask from that source set's task data. fullTaskPath joins the
 * task name with the subproject path before it is returned. Each missing piece along the way
 * produces its own error response.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction

/** Returns the task to build the given artifact. */
@ToolResult(description = """The name of the Gradle task to run""")
@ToolDescription(
    summary = "Returns the name of the task to build the given artifact",
    instructions =
        """The input should not be inferred from path and other data. It should be based on returned values of get_gradle_artifact_from_file
""",
    examples = [],
)
class GetAssembleTaskForArtifact : Tool<ArtifactCoordinate>, GradleTool<ArtifactCoordinate> {

    companion object {
        /** name of the tool. */
        const val NAME = "get_assemble_task_for_artifact"
    }

    /** Returns the name of the tool. */
    override val name: String = NAME

    override fun getRunningDisplayText(args: ArtifactCoordinate): String =
        "Finding assemble task for ${args.subproject_path}:${args.artifact_name}"

    override fun getCompletedDisplayText(args: ArtifactCoordinate): String =
        "Found assemble task for ${args.subproject_path}:${args.artifact_name}"

    override val icon get() = super<GradleTool>.icon

    /**
     * Each call gets a fresh handler bound to its own context and arguments.
     */
    override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
        Handler(context, args)

    private class Handler(
        private val context: ToolContext,
        private val args: ArtifactCoordinate,
    ) : ToolHandler {
        // The lookup runs inside a read action, so project model reads happen under the IDE read
        // lock.
        override suspend fun handle(): Response = readAction {
            val project = context.project
            handleCheckingSyncState(project) {
                val modulesByGradlePath = buildModulesMap(project)

                // An empty map means no Gradle modules are known, so this is reported before the
                // path lookup is tried.
                if (modulesByGradlePath.isEmpty()) {
                    return@handleCheckingSyncState errorNoModules()
                }

                val projectData =
                    modulesByGradlePath[args.subproject_path]
                        ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
                // Only the first source set whose name is exactly equal is used.
                val sourceSetModule =
                    projectData.sourceSetModules.firstOrNull {
                        it.sourceSetName == args.artifact_name
                    }
                if (sourceSetModule == null) {
                    return@handleCheckingSyncState errorArtifactNotFoundInProject(
                        artifactName = args.artifact_name,
                        subprojectPath = args.subproject_path,
                    )
                }

                // A present assembleTask becomes a success with the full task path. A null one
                // ends the call with a GRADLE_ERR_MISSING_DATA error that names the artifact and
                // the subproject.
                sourceSetModule.findTasksData().assembleTask
                    ?.let{ successResponse(fullTaskPath(args.subproject_path,it)) }
                    ?: return@handleCheckingSyncState Response.error(
                        "Missing assemble task data for artifact ${args.artifact_name} for gradle project ${args.subproject_path}",
                        Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA,
                    )
            }
        }
    }
}
