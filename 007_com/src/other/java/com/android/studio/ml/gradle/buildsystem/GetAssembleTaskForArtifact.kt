/*
 * Resolves an artifact coordinate (subproject path, variant name, artifact type) to the Gradle
 * task that builds that artifact, as a tool. The tool only creates a Handler; each call to handle
 * rebuilds the module map keyed by Gradle path and looks up the requested subproject in it. If the
 * subproject's root module has a GradleAndroidModel, the variant and artifact decide the assemble
 * task name. Otherwise a source-set module of the requested type is looked up and a fixed task
 * suffix is chosen. The task name or error is wrapped in a Response, and fullTaskPath joins the
 * name with the subproject path.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeArtifactName
import com.android.tools.idea.gradle.model.IdeVariantCore
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project

/**
 * Returns the name of the task to build the given artifact. The inputs of the tool are
 * - subproject_path: the path of the sub-project to build
 * - variant_name: the name of the variant to build
 * - artifact_type: the type of the artifact to build.
 *
 * The input should not be inferred from path and other data. It should be based on
 * returned values of get_gradle_artifact_from_file
 *
 *
 * Returns: a task name to run Gradle
 */
class GetAssembleTaskForArtifact: Tool<ArtifactCoordinate> {
  override val name: String
    get() = NAME
  override val description: String
    get() {
      return """Returns the name of the task to build the given artifact.

The inputs of the tool are
- subproject_path: the path of the sub-project to build
- variant_name: the name of the variant to build
- artifact_type: the type of the artifact to build.

The input should not be inferred from path and other data. It should be based on
returned values of get_gradle_artifact_from_file

Returns: a task name to run Gradle"""
    }

  override fun createHandler(
    context: ToolContext,
    args: ArtifactCoordinate,
  ): ToolHandler {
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
    return super.restoreHandler(project,args, response)
  }

  private class Handler(
    private val context: ToolContext,
    private val args: ArtifactCoordinate,
  ): ToolHandler {
    override suspend fun handle(): Response {
      // The lookups run inside a read action so the project model is read under the platform read
      // lock; each early exit uses return@readAction to leave the block with an error Response.
      return readAction {
        val project = context.project
        // Check that the project is an Android project:
        val projectSystem = ProjectSystemUtil.getProjectSystem(project)
        if (!projectSystem.isAndroidProject()) return@readAction errorNotAndroid()
        // An empty map is treated the same as missing modules, so it reports errorNoModules rather
        // than a not-found error for the subproject.
        val modulesByGradlePath = buildModulesMap(project).takeIf { it.isNotEmpty() }
                                  ?: return@readAction errorNoModules()
        val projectData = modulesByGradlePath[args.subproject_path] ?: return@readAction errorModuleNotFound(args.subproject_path)
        
        // A null model, as for a plain JVM module, sends the lookup to the source-set path, which
        // ignores variant_name.
        val gradleModel = GradleAndroidModel.get(projectData.rootModule.module)
        if (gradleModel != null) return@readAction handleAndroidModule(gradleModel)
        else {
          return@readAction tryHandleAsNonAndroidModule(projectData)
        }
      }
    }

    private fun handleAndroidModule(gradleModel: GradleAndroidModel): Response {
      // The variant must match variant_name exactly, and the first match is used.
      val variant: IdeVariantCore = gradleModel.variants.firstOrNull { it.name == args.variant_name } ?:
                                    return errorVariantNotFound(args.subproject_path, args.variant_name)
      
      return when(args.artifact_type) {
        "test_fixtures_artifact" -> {
          variant.testFixturesArtifact?.let {
            Response(fullTaskPath(args.subproject_path, it.assembleTaskName))
          } ?: errorArtifactTypeNotFoundForVariant("test_fixtures_artifact", args.variant_name)
        }
        "unit_test_artifact" -> {
          // singleOrNull gives null when there are zero unit-test host artifacts or more than one,
          // and both cases end in the not-found-for-variant error.
          variant.hostTestArtifacts.singleOrNull { it.name == IdeArtifactName.UNIT_TEST }?.let {
            Response(fullTaskPath(args.subproject_path, it.assembleTaskName))
          } ?: errorArtifactTypeNotFoundForVariant("unit_test_artifact", args.variant_name)
        }
        "android_test_artifact" -> {
          variant.deviceTestArtifacts.singleOrNull { it.name == IdeArtifactName.ANDROID_TEST }?.let {
            Response(fullTaskPath(args.subproject_path, it.assembleTaskName))
          } ?: errorArtifactTypeNotFoundForVariant("android_test_artifact", args.variant_name)
        }
        "main_artifact" -> Response(fullTaskPath(args.subproject_path, variant.mainArtifact.assembleTaskName))
        else -> errorArtifactTypeNotFoundInProject(args.artifact_type, args.subproject_path)
      }
    }
    
    private fun tryHandleAsNonAndroidModule(projectData: ProjectData): Response {
      // The type must equal artifact_type exactly, and the first matching source-set module is
      // used.
      val moduleData = projectData.sourcesetModules.firstOrNull {
        it.type == args.artifact_type
      }?: return errorArtifactTypeNotFoundInProject(args.artifact_type, args.subproject_path)

      // For example, type "test" gives the suffix "testClasses", and any other type, such as
      // "main", gives "assemble".
      val taskNameSuffix = if (moduleData.type == "test") "testClasses" else "assemble"
      return Response(fullTaskPath(args.subproject_path, taskNameSuffix))
    }
  }

  companion object {
    const val NAME = "get_assemble_task_for_artifact"
  }
}
