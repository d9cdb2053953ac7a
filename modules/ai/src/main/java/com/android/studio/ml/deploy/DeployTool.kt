/*
 * Builds the agent tool that installs the project's Android apps on a device. createHandler walks
 * the project's Gradle module map and keeps each module whose Android model is an app project. For
 * each one it forms the install task of the module's selected variant and hands all of these tasks
 * to one GradleBuildHandler to run. When no module qualifies, the handler answers with an error
 * and no Gradle build runs.
 */
package com.android.studio.ml.deploy

import com.android.studio.ml.gradle.buildsystem.GradleBuildHandler
import com.android.studio.ml.gradle.buildsystem.buildModulesMap
import com.android.studio.ml.gradle.buildsystem.fullTaskPath
import com.android.tools.idea.gradle.model.IdeAndroidProjectType
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

/** Deploys the project's Android apps to the connected device: the install task of each one's selected variant. */
@ToolDescription(summary = "Builds the project's Android apps and installs them on the connected device")
@ToolResult(description = "The output of the Gradle build that installs the apps")
class DeployTool : Tool<NoArgs> {
  override val name: String = "deploy"

  override val statusMessage: String
    get() = "Deploying the app..."

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    // mapNotNull drops two kinds of module: one with no GradleAndroidModel, and one whose project
    // type is anything other than an app, such as a library.
    val installTasks = buildModulesMap(context.project).mapNotNull { (gradlePath, projectData) ->
      val model = GradleAndroidModel.get(projectData.rootModule.module) ?: return@mapNotNull null
      if (model.androidProject.projectType != IdeAndroidProjectType.PROJECT_TYPE_APP) return@mapNotNull null
      // Only the first character of the variant name is uppercased. Variant "freeDebug" in module
      // ":app" gives task "installFreeDebug", which fullTaskPath joins with ":app".
      fullTaskPath(gradlePath, "install" + model.selectedVariantCore.name.replaceFirstChar { it.uppercase() })
    }
    if (installTasks.isEmpty()) {
      // This handler returns the not-Android status without starting any build.
      return object : ToolHandler {
        override suspend fun handle(): Response =
          Response.error("The project has no Android app to deploy", Response.ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID)
      }
    }
    return GradleBuildHandler(context, installTasks)
  }
}
