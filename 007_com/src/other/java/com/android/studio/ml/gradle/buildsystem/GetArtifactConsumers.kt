package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.gradle.getAndroidTestModule
import com.android.tools.idea.projectsystem.gradle.getMainModule
import com.android.tools.idea.projectsystem.gradle.getTestFixturesModule
import com.android.tools.idea.projectsystem.gradle.getUnitTestModule
import com.android.tools.idea.projectsystem.gradle.isLinkedAndroidModule
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.util.graph.Graph

/**
 *  Returns the top level artifacts consuming the given artifact. The inputs of the tool are
 *  - subproject_path: the path of the sub-project to build
 *  - variant_name: the name of the variant to build
 *  - artifact_type: the type of the artifact to build.
 *
 * These are generally obtained via get_gradle_artifact_from_file
 *
 * Returns a JSON array of [ArtifactCoordinate] containing the following information:
 * - subproject_path: the path of the Gradle sub-project containing the file
 * - variant_name: the name of the variant containing the file, 'null' for java projects
 * - artifact_type: the name of the artifact containing the file
 * Returns an empty array ([]) if no artifacts are found.
 */
class GetArtifactConsumers: Tool<ArtifactCoordinate> {
  override val name: String
    get() = NAME
  override val description: String
    get() {
      return """Returns the top-level artifacts consuming the given artifact

The inputs of the tool are
- subproject_path: the path of the sub-project to build
- variant_name: the name of the variant to build
- artifact_type: the type of the artifact to build

These are generally obtained via get_gradle_artifact_from_file.

Returns a JSON array of objects, each representing an artifact and containing the following information:
- subproject_path: the path of the Gradle sub-project containing the file
- variant_name: the name of the variant containing the file, 'null' for java projects
- artifact_type: the name of the artifact containing the file
Returns an empty array ([]) if no artifacts are found.
"""
    }

  override fun createHandler(
    context: ToolContext,
    args: ArtifactCoordinate,
  ) : ToolHandler {
    return Handler(context, args)
  }

  override fun getDisplayText(args: ArtifactCoordinate): String {
    return super.getDisplayText(args)
  }

  override fun getStatusMessage(): String? {
    return super.getStatusMessage()
  }

  override fun restoreHandler(
    project: Project,
    args: ArtifactCoordinate,
    response: Response,
  ): ToolHandler? {
    return super.restoreHandler(project, args, response)
  }

  private class Handler(
    private val context: ToolContext,
    private val args: ArtifactCoordinate
  ): ToolHandler {
    /**
     * Test artifacts return an empty array before any project lookup, so these two types never
     * reach the Android or module checks below.
     */
    override suspend fun handle(): Response {
      // Test artifacts have no consumers
      if (args.artifact_type == "unit_test_artifact" || args.artifact_type == "android_test_artifact") return Response("[]")
      return readAction {
        val project = context.project
        val projectSystem = ProjectSystemUtil.getProjectSystem(project)
        if (!projectSystem.isAndroidProject()) return@readAction errorNotAndroid()
        // An empty module map is reported as its own error rather than as an unknown subproject.
        val modulesByGradlePath = buildModulesMap(project).takeIf { it.isNotEmpty() }
                                  ?: return@readAction errorNoModules()
        // The lookup needs an exact match on the Gradle path, so a path that is written
        // differently is reported as not found.
        val projectData = modulesByGradlePath[args.subproject_path]
                          ?: return@readAction errorModuleNotFound(args.subproject_path)
        // Get the module
        val holderModule = projectData.rootModule.module
        // Without a linked Android module, the source set is matched by comparing its type string
        // with artifact_type. Linked Android modules resolve it through the holder's helpers
        // instead.
        val matchingModule = if(!holderModule.isLinkedAndroidModule()) {
          // We need to look to see if that specific module contains the asked for source set
          projectData.sourcesetModules.find { it.type == args.artifact_type }?.module
        } else {
          when (args.artifact_type) {
            "test_fixtures_artifact" -> holderModule.getTestFixturesModule()
            "unit_test_artifact" -> holderModule.getUnitTestModule()
            "android_test_artifact" -> holderModule.getAndroidTestModule()
            "main_artifact" -> holderModule.getMainModule()
            else -> null
          }
        }?: return@readAction errorArtifactTypeNotFoundInProject(args.artifact_type, args.subproject_path)
        // Create a map of [Module -> ProjectData].
        val moduleToModuleData = modulesByGradlePath.flatMap { (_, data) ->
          data.sourcesetModules.map { sourceSetData ->
            sourceSetData.module to data
          }
        }.toMap()

        val moduleManager = ModuleManager.getInstance(project)
        // Modules returned by getOut are treated as the consumers of a module.
        val graph: Graph<Module> = moduleManager.moduleGraph(true)

        val consumerModules = mutableSetOf<Module>()
        // Seeding seen with the start module keeps it from being queued again when a dependency
        // cycle leads back to it.
        val seen = mutableSetOf<Module>(matchingModule)
        val queue = ArrayDeque(seen)
        while (queue.isNotEmpty()) {
          val currentModule = queue.removeFirst()
          val successors = graph.getOut(currentModule)
          successors.forEach { successor ->
            if (successor !in seen) {
              // A module is marked seen when it is queued, not when it is taken off the queue. A
              // module reached through two paths is therefore queued and visited only once.
              queue.add(successor)
              seen.add(successor)
            }
          }
          // Every visited module is collected, including the start module, which is removed below.
          consumerModules.add(currentModule)
        }
        // The requested artifact is never reported as its own consumer, even if a cycle reaches it
        // again.
        consumerModules.remove(matchingModule)
        // Filter the consumer modules to include only top-level holder modules
        val topLevelConsumerArtifacts = topLevelArtifacts(project, modulesByGradlePath) { sourcesetData ->
          consumerModules.contains(sourcesetData.module)
        }

        // Sorting keeps the output order stable between calls. With no consumers, the result is
        // "[]".
        Response(
          topLevelConsumerArtifacts.sorted().joinToString(
            separator = ",\n",
            prefix = "[",
            postfix = "]",
          )
        )
      }
    }
  }

  companion object {
    const val NAME = "get_artifact_consumers"
  }
}
