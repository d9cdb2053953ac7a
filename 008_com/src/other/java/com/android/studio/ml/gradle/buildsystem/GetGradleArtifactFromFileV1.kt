/*
 * Finds which Gradle sub-project and artifact has a given absolute file in its sources, as an
 * agent tool that returns the match as JSON. The handler rejects missing files first. Then, inside
 * a read action and the sync-state check, it scans the project in two passes. The first pass
 * covers projects whose root module is a linked Android holder and matches the file against their
 * source providers, which also names the source type. The second pass covers the other projects
 * and matches against IDE source roots. The checkedProjects set carries over from the first pass
 * so the second pass skips those projects.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.gradle.isHolderModule
import com.android.tools.idea.projectsystem.gradle.isLinkedAndroidModule
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import java.io.File
import org.jetbrains.annotations.Nls
import org.jetbrains.kotlin.idea.util.sourceRoots

@ToolDescription(
  summary = "Returns an artifact that contains the provided file in its sources",
  instructions = "The result can be used to request more information about the project structure, e.g. in get_test_artifacts_for_sub_project, get_source_folders_for_artifact, get_assemble_task_for_artifact, get_test_task_for_artifact, get_artifact_consumers tools.",
  examples = [],
)
@ToolResult(
  description =
    "Returns a JSON object which represents an artifact containing the file, with the following information:" +
    "\n- subproject_path: Gradle path of the sub-project" +
    "\n- artifact_name: Name of the artifact in this sub-project" +
    "\n- sources: the type of source folder that contains the file. It could be Java, Kotlin, Android resources, Android assets, etc...",
)
internal class GetGradleArtifactFromFileV1 : Tool<AbsolutePath>, GradleToolV1<AbsolutePath> {

  companion object {
    const val NAME = "get_gradle_artifact_from_file"
  }

  private class Handler(private val context: ToolContext, private val args: AbsolutePath) :
    ToolHandler {

    override suspend fun handle(): Response {
      val file = File(args.absolutePath)
      // The existence check runs before the read action, so a missing path returns an error
      // without taking the model lock.
      if (!file.exists()) {
        return Response.error("File does not exist", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      }

      return readAction {
        val project = context.project
        handleCheckingSyncStateV1(project) {

          val moduleManager = ModuleManager.getInstance(project)
          val modules = moduleManager.modules

          if (modules.isEmpty()) {
            return@handleCheckingSyncStateV1 errorNoModulesV1()
          }

          val allModules = buildModulesMap(project).toMutableMap()

          // First we have to check in the source sets modules
          val checkedProjects = mutableSetOf<String>()
          // The first match returns at once, so the iteration order of the map decides the result
          // when several projects contain the file.
          for ((gradlePath, projectData) in allModules) {
            ProgressManager.checkCanceled()
            if (gradlePath in checkedProjects) {
              continue // should not happen
            }
            val module = projectData.rootModule.module
            // The project is marked checked before its model is looked up. A holder project with
            // no GradleAndroidModel is therefore skipped by both passes.
            if ((module.isLinkedAndroidModule() && module.isHolderModule())) {
              checkedProjects += gradlePath
              ProgressManager.checkCanceled()
              val gradleModel = GradleAndroidModel.get(module) ?: continue
              for (module in projectData.sourceSetModules) {
                val providers = module.retrieveSourceProviders(gradleModel) ?: continue
                // This returns the first classification among the source sets' providers, for
                // example "kotlin" for a file under a Kotlin source directory.
                val sourceType = providers.checkForFile(file)
                if (sourceType != null) {
                  val match = module.toArtifact(gradlePath)
                  val response = ArtifactWithSourceType(match, sourceType)
                  return@handleCheckingSyncStateV1 successResponseV1(createGson().toJson(response))
                }
              }
            }
          }

          // Then we need to check into the modules directly
          for ((gradlePath, projectData) in allModules) {
            if (gradlePath in checkedProjects) {
              continue // already checked
            }
            checkedProjects += gradlePath
            for (module in projectData.sourceSetModules) {
              // The comparison is FileUtil.isAncestor with strict set to false, so a source root
              // whose path equals the file's path also counts as containing it.
              val folder =
                module.module
                  .sourceRoots
                  .map { it.toNioPath() }
                  .firstOrNull { it.containsFile(file) }
              if (folder != null) {
                // The source type here is only the last segment of the matching root. For example,
                // a root ending in src/main/kotlin gives "kotlin".
                val match = ArtifactWithSourceType(gradlePath, module.sourceSetName, folder.last().toString())
                return@handleCheckingSyncStateV1 successResponseV1(createGson().toJson(match))
              }
            }
          }

          // This is reached only when neither pass found a containing source set.
          Response.error("File not in project", Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
        }
      }
    }
  }

  override fun createHandler(context: ToolContext, args: AbsolutePath): ToolHandler {
    return Handler(context, args)
  }

  override val name: String = NAME

  @Nls
  override fun getRunningDisplayText(args: AbsolutePath): String {
    // Only the file's name, not its full path, appears in the timeline text.
    return SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.gradle.getArtifactFromFile.running",
      File(args.absolutePath).name,
    )
  }

  @Nls
  override fun getCompletedDisplayText(args: AbsolutePath): String {
    return SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.gradle.getArtifactFromFile.completed",
      File(args.absolutePath).name,
    )
  }
}
