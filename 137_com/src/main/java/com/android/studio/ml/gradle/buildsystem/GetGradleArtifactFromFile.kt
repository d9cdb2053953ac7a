/*
 * Finds the Gradle artifact whose sources contain a given absolute file path and returns it as
 * JSON built from ArtifactWithSourceType. The Handler first checks that the file exists on disk.
 * It then reads the project model under a read action and inside handleCheckingSyncState, scanning
 * the map from buildModulesMap twice. The first pass checks Android holder modules against the
 * source providers of their GradleAndroidModel. The second pass checks the remaining projects
 * against the source roots of their modules. The first match wins, and visitedProjects keeps a
 * project handled in the first pass out of the second.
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
import org.jetbrains.kotlin.idea.util.getSourceRoots

@ToolDescription(
  summary = "Returns an artifact that contains the provided file in its sources",
  instructions =
    "The result can be used to request more information about the project structure, e.g. in get_test_artifacts_for_sub_project, get_source_folders_for_artifact, get_assemble_task_for_artifact, get_test_task_for_artifact, get_artifact_consumers tools.",
)
@ToolResult(
  description =
    "Returns a JSON object which represents an artifact containing the file, with the following information:\n" +
      "- subproject_path: Gradle path of the sub-project\n" +
      "- artifact_name: Name of the artifact in this sub-project\n" +
      "- sources: the type of source folder that contains the file. It could be Java, Kotlin, Android resources, Android assets, etc..."
)
class GetGradleArtifactFromFile : Tool<AbsolutePath>, GradleTool<AbsolutePath> {
  override val name: String = NAME

  @Nls
  override fun getRunningDisplayText(args: AbsolutePath): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getArtifactFromFile.running", File(args.absolutePath).name)

  @Nls
  override fun getCompletedDisplayText(args: AbsolutePath): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getArtifactFromFile.completed",  File(args.absolutePath).name)

  override fun createHandler(
    context: ToolContext,
    args: AbsolutePath,
  ): ToolHandler = Handler(context, args)

  private class Handler(
    private val context: ToolContext,
    private val args: AbsolutePath,
  ) : ToolHandler {
    // The existence check runs before the read action, so a missing file returns
    // ERR_FILE_NOT_FOUND without touching the project model.
    override suspend fun handle(): Response {
      val file = File(args.absolutePath)
      if (!file.exists()) {
        return Response.error("File does not exist", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      }
      return readAction {
        val project = context.project
        return@readAction handleCheckingSyncState(project) {
          val moduleManager = ModuleManager.getInstance(project)
          val allModules = moduleManager.modules
          // A project with zero modules gets errorNoModules before any scanning.
          if (allModules.isEmpty()) {
            return@handleCheckingSyncState errorNoModules()
          }

          // First pass: Android holder modules, matched through their source providers.
          val projectMap = buildModulesMap(project).toMutableMap()
          val visitedProjects = mutableSetOf<String>()
          for ((gradlePath, projectData) in projectMap) {
            ProgressManager.checkCanceled()
            if (gradlePath in visitedProjects) {
              continue
            }
            val holderModule = projectData.rootModule.module
            // Only modules that are both linked Android modules and holder modules are handled
            // here. All others stay unvisited, so the second pass covers them.
            if (!isLinkedAndroidModule(holderModule) || !isHolderModule(holderModule)) {
              continue
            }
            // The project is marked before the model lookup. A holder module without a
            // GradleAndroidModel is therefore also skipped by the second pass.
            visitedProjects.add(gradlePath)
            ProgressManager.checkCanceled()
            val androidModel = GradleAndroidModel.get(holderModule) ?: continue
            for (sourceSetModuleData in projectData.sourceSetModules) {
              // Source-set modules without source providers are skipped. checkForFile yields the
              // source type of the match, or null if there is none.
              val sourceProviders = sourceSetModuleData.retrieveSourceProviders(androidModel) ?: continue
              val match = checkForFile(sourceProviders, file)
              if (match != null) {
                // In this pass, the artifact fields come from
                // sourceSetModuleData.toArtifact(gradlePath).
                val res =
                  ArtifactWithSourceType(
                    sourceSetModuleData.toArtifact(gradlePath),
                    match,
                  )
                val json = createGson().toJson(res)
                return@handleCheckingSyncState successResponse(json)
              }
            }
          }

          // Second pass: remaining projects, matched through the source roots of their modules.
          for ((gradlePath, projectData) in projectMap) {
            if (gradlePath in visitedProjects) {
              continue
            }
            visitedProjects.add(gradlePath)
            for (sourceSetModuleData in projectData.sourceSetModules) {
              val linkedModule = sourceSetModuleData.module
              // The module's source roots are converted to NIO paths, and the first root that
              // contains the file decides the match.
              val sourceFolders = getSourceRoots(linkedModule).map { it.toNioPath() }
              val match = sourceFolders.firstOrNull { folder -> containsFile(folder, file) } ?: continue
              // The source type is the last segment of the matching root, so a root ending in
              // src/main/kotlin yields "kotlin".
              val type = match.last().toString()
              val res = ArtifactWithSourceType(gradlePath, sourceSetModuleData.sourceSetName, type)
              val json = createGson().toJson(res)
              return@handleCheckingSyncState successResponse(json)
            }
          }

          // This error is reached only when neither pass found a source set containing the file.
          return@handleCheckingSyncState Response.error(
            "File not in project",
            Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
          )
        }
      }
    }
  }

  companion object {
    /**
     * Tool name exposed through the name property.
     */
    const val NAME = "get_gradle_artifact_from_file"
  }
}
