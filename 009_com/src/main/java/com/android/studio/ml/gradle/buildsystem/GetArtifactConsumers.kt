/*
 * Answers which top-level artifacts consume a given Gradle artifact. After the sync check, the
 * handler resolves the subproject path and artifact name to a source-set module through
 * buildModulesMap, walks the IDE module graph breadth-first from that module, and keeps every
 * module it reaches. topLevelArtifacts then keeps only the artifacts whose module is in that set,
 * and the result is sorted and serialized to JSON. Each lookup failure returns its own error
 * response before the graph is touched.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import kotlin.collections.ArrayDeque
import kotlin.sequences.asSequence

/** Finds the top-level artifacts that depend on the given artifact, directly or transitively. */
@ToolResult(
    description =
        """Returns a JSON array of objects, each representing an artifact and containing the following information:
- subproject_path: Gradle path of the sub-project
- artifact_name: Name of the artifact in this sub-project
Returns an empty array ([]) if no artifacts are found.""")
@ToolDescription(
    summary = "Returns the top-level artifacts consuming the given artifact",
    instructions =
        """The arguments are generally obtained via get_gradle_artifact_from_file.""",
    examples = [],
)
class GetArtifactConsumers : Tool<ArtifactCoordinate>, GradleTool<ArtifactCoordinate> {

    companion object {
        /** name of the tool. */
        const val NAME = "get_artifact_consumers"
    }

    /** Returns the name of the tool. */
    override val name: String = NAME

    override fun getRunningDisplayText(args: ArtifactCoordinate): String =
        "Finding consumers for ${args.subproject_path}:${args.artifact_name}"

    override fun getCompletedDisplayText(args: ArtifactCoordinate): String =
        "Found consumers for ${args.subproject_path}:${args.artifact_name}"

    /**
     * A new handler is built for each call by createHandler and holds the context and arguments
     * for that one run.
     */
    private class Handler(private val context: ToolContext, private val args: ArtifactCoordinate) : ToolHandler {
        /**
         * The whole lookup runs inside a read action, so the module model and graph are read under
         * the IDE read lock.
         */
        override suspend fun handle(): Response = readAction {
            val project = context.project
            handleCheckingSyncState(project) {
                val modulesByGradlePath = buildModulesMap(project)

                if (modulesByGradlePath.isEmpty()) {
                    return@handleCheckingSyncState errorNoModules()
                }

                val projectData =
                    modulesByGradlePath[args.subproject_path]
                        ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
                // Takes the first source set whose name equals artifact_name. A match whose module
                // is null is reported the same way as no match at all.
                val requestedModule =
                    projectData.sourceSetModules
                        .firstOrNull{ it.sourceSetName == args.artifact_name }?.module
                if (requestedModule == null) {
                    return@handleCheckingSyncState errorArtifactNotFoundInProject(
                        artifactName = args.artifact_name,
                        subprojectPath = args.subproject_path,
                    )
                }

                val moduleManager = ModuleManager.getInstance(project)
                val moduleGraph = moduleManager.moduleGraph(true)

                val allDependentModules = mutableSetOf<Module>()

                // level-order traversal
                val modulesSeen = mutableSetOf(requestedModule)
                val queue = ArrayDeque(modulesSeen)
                // Breadth-first walk over outgoing graph edges. modulesSeen lets each module enter
                // the queue only once, so cycles end. For edges A→B, B→C and A→C, starting from A,
                // the queue runs A, B, C and the set ends as {A, B, C}.
                while (queue.isNotEmpty()) {
                    val current = queue.removeFirst()
                    for (child in moduleGraph.getOut(current).asSequence()) {
                        if (child !in modulesSeen) {
                            queue.add(child)
                            modulesSeen += child
                        }
                    }
                    allDependentModules += current
                }
                // The walk adds the requested module first, so it is removed here. In the example
                // above the set becomes {B, C}.
                allDependentModules.remove(requestedModule)

                // Sorting on the joined path and name string gives a stable order, so ':app:main'
                // comes before ':lib:main'.
                val matchingArtifacts = topLevelArtifacts(project, modulesByGradlePath) {
                    allDependentModules.contains(it.module)
                }.sortedBy { "${it.subproject_path}:${it.artifact_name}" }

                val jsonOutput = createGson().toJson(matchingArtifacts)
                successResponse(jsonOutput)
            }
        }
    }

    override val icon get() = super<GradleTool>.icon

    override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
        Handler(context, args)
}
