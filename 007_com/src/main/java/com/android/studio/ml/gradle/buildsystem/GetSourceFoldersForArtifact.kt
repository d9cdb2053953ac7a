/*
 * Answers a tool request for the source folders of one artifact (source set) of one Gradle
 * sub-project, returning them as a JSON-style array of quoted file URIs. Each request gets its own
 * Handler, which checks that the project is Android and then walks the holder modules. For each
 * module it tries the Android Gradle model, or the external-system source-set properties when
 * there is no Android model. The first non-null response is returned; if no module matches, a
 * module-not-found error is returned.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.CommonTestType
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.gradle.isHolderModule
import com.android.tools.idea.util.FileExtensions
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import org.jetbrains.kotlin.idea.util.getSourceRoots

class GetSourceFoldersForArtifact : Tool<ArtifactCoordinate> {
  companion object {
    const val NAME = "get_source_folders_for_artifact"
  }

  override val name: String = NAME

  override val description: String
    get() = """
      Returns the source folders for the provided artifact if it exists

      The inputs of the tool are
      - subproject_path: the path of the sub-project
      - artifact_name: the name of the artifact (its source set: main, unitTest, androidTest, testFixtures)

      The input should not be inferred from path and other data. It should be based on
      returned values of get_gradle_artifact_from_file

      Returns: an array of folders
      """.trimIndent()

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler {
    return Handler(context, args)
  }

  private class Handler(private val context: ToolContext, private val args: ArtifactCoordinate) :
    ToolHandler {
    override suspend fun handle(): Response {

      // The whole module scan runs inside one read action, so the module list and models are read
      // under the IDE read lock.
      return readAction {
        val project = context.project
        // Check for an Android project
        val projectSystem: AndroidProjectSystem = ProjectSystemUtil.getProjectSystem(project)
        if (!projectSystem.isAndroidProject()) return@readAction errorNotAndroid()

        val moduleManager = ModuleManager.getInstance(project)
        val modules = moduleManager.modules
        if (modules.isEmpty()) return@readAction errorNoModules()

        // Only want to handle holder modules here, this may let some modules fall through.
        val modulesToQuery = modules.filter { module ->
          isHolderModule(module)
        }

        for (module in modulesToQuery) {
          // Lets a cancelled request stop between modules instead of finishing the scan.
          ProgressManager.checkCanceled()
          val gradleModel: GradleAndroidModel? = GradleAndroidModel.get(module)
          // If no Android Model, we might try the non android
          val response = if (gradleModel != null) {
            this.tryHandleAndroidModule(gradleModel)
          } else {
            this.tryHandleAsNonAndroidModule(module)
          }
          // A null response means this module did not match, so the loop moves on to the next
          // module.
          if (response != null) {
            return@readAction response
          }
        }
        // Fails to find, so error the module is not found.
        return@readAction errorModuleNotFound(args.subproject_path)
      }
    }

    private fun tryHandleAndroidModule(gradleModel: GradleAndroidModel): Response? {

      val coordinates = gradleModel.androidProject.projectPath.projectPath
      // The match must be exact, so a request for ":app" matches only the module whose Gradle path
      // is ":app".
      if (coordinates == this.args.subproject_path) {
        val variant = gradleModel.variants.find { it.name == gradleModel.selectedVariantName }

        // Once the path matches, a missing selected variant returns an error straight away rather
        // than letting other modules be tried.
        if (variant == null) {
          return errorVariantNotFound(this.args.subproject_path, gradleModel.selectedVariantName)
        }

        val folders =
          when (val artifactTypeString = this.args.artifact_name) {

            "testFixtures" -> gradleModel.testFixturesSourceProviders
              .flatMap { it.kotlinDirectories }

            "unitTest" -> gradleModel.hostTestSourceProviders[CommonTestType.HostTest.UNIT_TEST]
              ?.flatMap { it.kotlinDirectories }

            "androidTest" ->
              gradleModel.deviceTestSourceProviders[CommonTestType.DeviceTest.ANDROID_TEST]
                ?.flatMap { it.kotlinDirectories }

            "main" -> gradleModel.activeSourceProviders
              .flatMap { it.kotlinDirectories }

            else -> return errorArtifactTypeNotFoundInProject(
              artifactTypeString, this.args.subproject_path
            )
          }

        // Each folder becomes a quoted URI, and the entries are joined with a comma and newline
        // inside brackets; two folders give ["file:/a/",\n"file:/b/"].
        val jsonArray = folders?.joinToString(",\n", "[", "]") { "\"${it.toURI()}\"" } ?: "[]"
        return Response(jsonArray)
      }
      return null
    }

    private fun tryHandleAsNonAndroidModule(module: Module): Response? {

      val externalPropertyManager = ExternalSystemModulePropertyManager.getInstance(module)

      // Only modules whose external module type is "sourceSet" are compared; any other module
      // returns null.
      if (externalPropertyManager.externalModuleType == "sourceSet") {
        val rawSourceSetPath = externalPropertyManager.linkedProjectId
        val sourceSetPath = if (rawSourceSetPath != null) {
          // When the linked project is the root project, the project name is stripped from the
          // front of the id. For example, "MyApp:main" with project name "MyApp" becomes ":main".
          if (externalPropertyManager.rootProjectPath == externalPropertyManager.linkedProjectPath) {
            val removedText = this.context.project.name
            rawSourceSetPath.removePrefix(removedText)
          }
          else {
            rawSourceSetPath
          }
        } else {
          null
        }

        // A root request of ":" with "main" builds ":main" rather than "::main"; ":lib" with
        // "test" builds ":lib:test".
        val gradleSelectedSourceSetPath = if (this.args.subproject_path == ":") {
          ":${args.artifact_name}"
        } else {
          "${args.subproject_path}:${args.artifact_name}"
        }

        if (sourceSetPath == gradleSelectedSourceSetPath) {
          // The module's source roots are turned into IO files so their URIs match the Android
          // branch's output format.
          val folders = getSourceRoots(module)
          val jsonArray = folders
            .joinToString(",\n", "[", "]") { "\"${FileExtensions.toIoFile(it).toURI()}\"" }
          return Response(jsonArray)
        }

      }
      return null

    }
  }
}
