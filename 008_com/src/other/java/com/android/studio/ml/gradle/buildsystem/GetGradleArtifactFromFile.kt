/*
 * Finds the Gradle artifact whose sources contain a given absolute file path and reports it as
 * JSON for an agent tool. The Handler first checks that the file exists. It then runs under a read
 * action and a sync-state check, builds a map of modules and searches in two passes: linked
 * Android holder modules through the source providers of their GradleAndroidModel, then the
 * remaining modules through their source roots. The first match is serialized with Gson as an
 * ArtifactWithSourceType, and no match gives ERR_FILE_NOT_IN_PROJECT. Payload supplies the
 * timeline display text and exposes the path.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.gradle.isHolderModule
import com.android.tools.idea.projectsystem.gradle.isLinkedAndroidModule
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls
import org.jetbrains.kotlin.idea.util.getSourceRoots
import java.io.File

@ToolDescription(
    summary = "Returns an artifact that contains the provided file in its sources",
    instructions =
        "The result can be used to request more information about the project structure, e.g. in get_test_artifacts_for_sub_project, " +
        "get_source_folders_for_artifact, get_assemble_task_for_artifact, get_test_task_for_artifact, " +
        "get_artifact_consumers tools.",
    examples = [],
)
@ToolResult(
    description =
        "Returns a JSON object which represents an artifact containing the file, with the following information:\n" +
        "- subproject_path: Gradle path of the sub-project\n" +
        "- artifact_name: Name of the artifact in this sub-project\n" +
        "- sources: the type of source folder that contains the file. It could be Java, Kotlin, Android resources, Android assets, etc..."
)
/**
 * Each call gets a new Handler built from the tool context and the parsed path.
 */
class GetGradleArtifactFromFile : Tool<AbsolutePath> {
  private class Handler(private val context: ToolContext, private val args: AbsolutePath) :
    GradleToolHandler<AbsolutePath> {

    override fun payload(): GradleToolPayload<AbsolutePath> = Payload(args)

    override suspend fun handle(): Response {
      val file = File(args.absolutePath)
      // This check runs before the read action, so a missing file fails with ERR_FILE_NOT_FOUND
      // without reading the project model.
      if (!file.exists()) {
        return Response.error("File does not exist", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      }

      return readAction {
        val project = context.project

        handleCheckingSyncState(project) {
          // A project with no modules gets its own error instead of the generic
          // file-not-in-project result.
          if (ModuleManager.getInstance(project).getModules().isEmpty()) {
            return@handleCheckingSyncState errorNoModules()
          }
          val allModules =
            buildModulesMap(project).toMutableMap().let {
              // Gradle paths handled in the first pass are recorded here so the second pass skips
              // them. A holder module's path is recorded before its model lookup, so a holder
              // whose GradleAndroidModel is null is skipped by both passes.
              val checkedProjects = mutableSetOf<String>()
              // For linked Android holder modules, look for the file in the source providers of their artifacts.
              for ((gradlePath, moduleData) in it) {
                // Checking for cancellation between modules lets a long scan inside the read
                // action be aborted.
                ProgressManager.checkCanceled()
                if (checkedProjects.contains(gradlePath)) continue
                with(moduleData.rootModule.module) {
                  if (isLinkedAndroidModule() && isHolderModule()) {
                    checkedProjects.add(gradlePath)
                    ProgressManager.checkCanceled()
                    // This continue targets the outer for loop and moves on to the next Gradle
                    // path.
                    val androidModel = GradleAndroidModel.get(this) ?: continue
                    for (submodule in moduleData.sourceSetModules) {
                      val sourceProviders = submodule.retrieveSourceProviders(androidModel)
                      val sourceProvider =
                        sourceProviders?.let { sourceSetList -> checkForFile(sourceProviders, file) }
                      if (sourceProvider != null) {
                        val artifact = ArtifactWithSourceType(submodule.toArtifact(gradlePath), sourceProvider)
                        // This labeled return exits the whole handleCheckingSyncState lambda, so
                        // the let block and the second pass are skipped.
                        return@handleCheckingSyncState successResponse(createGson().toJson(artifact))
                      }
                    }
                  }
                }
              }
              // Then the remaining modules: for each source set module, look for a source root that contains the given file.
              // We can return early at the first match.
              for ((gradlePath, moduleData) in it) {
                if (checkedProjects.contains(gradlePath)) continue
                checkedProjects.add(gradlePath)
                for (module in moduleData.sourceSetModules) {
                  // Source roots are converted to NIO paths so containsFile can compare them with
                  // the file.
                  val paths = module.module.getSourceRoots().map { it.toNioPath() }
                  val matchingFolder = paths.firstOrNull { folderPath -> containsFile(folderPath, file) }
                  if (matchingFolder != null) {
                    val artifact =
                      ArtifactWithSourceType(gradlePath, module.sourceSetName, matchingFolder.last().toString())
                    return@handleCheckingSyncState successResponse(createGson().toJson(artifact))
                  }
                }
              }
              // This is reached only when neither pass matched. The error becomes allModules,
              // which the lambda returns.
              return@let Response.error("File not in project", ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
            }
          allModules
        }
      }
    }
  }

  /**
   * The payload is serializable with kotlinx.serialization, so its argument path travels with it.
   */
  @Serializable
  class Payload(override val args: AbsolutePath) : GradleToolPayload<AbsolutePath>, PathProviderPayload {

    override val runningDisplayText: String
      @Nls
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getArtifactFromFile.running", File(args.absolutePath).name)

    override val completedDisplayText: String
      @Nls
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getArtifactFromFile.completed", File(args.absolutePath).name)

    /**
     * The path-based payload exposes exactly one path, the queried file, whether or not it exists.
     */
    override fun getPaths(project: Project): List<File> = listOf(File(args.absolutePath))
  }

  override val name: String = NAME

  override fun createHandler(context: ToolContext, args: AbsolutePath): ToolHandler =
    Handler(context, args)

  companion object {
    // This identifier is the name under which the tool is registered and referenced.
    const val NAME = "get_gradle_artifact_from_file"
  }
}
