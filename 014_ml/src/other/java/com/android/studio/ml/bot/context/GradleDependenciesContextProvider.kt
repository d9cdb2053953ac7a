/*
 * Builds one text context piece naming the current editor file's module and up to 25 of its direct
 * Gradle dependencies, and attaches that module's build script to it. Any lookup that fails
 * returns an empty list instead. The same happens when the flag is off, when the build script is
 * excluded, or when the module system is not Gradle.
 */
package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.getCurrentEditorPsiFile
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.gradle.GradleModuleSystem
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.gradleCodeInsightCommon.KotlinGradleCodeInsightUtils

/**
 * Returns a list of direct dependencies from the [GradleModuleSystem] if Gradle is used.
 */
class GradleDependenciesContextProvider : ChatContextProvider {
  override fun getContext(project: Project): Collection<ContextPiece> {
    if (!StudioBotFlags.isProjectFactsContextEnabled) {
      return emptyList()
    }

    // Each PSI and module lookup runs in its own read action, and a null at any step ends with no
    // context.
    val currentFile = runReadAction { getCurrentEditorPsiFile(project) } ?: return emptyList()
    val currentModule = runReadAction { currentFile.module } ?: return emptyList()
    val buildGradleFile =
      runReadAction { KotlinGradleCodeInsightUtils.getBuildScriptPsiFile(currentModule)?.virtualFile } ?: return emptyList()

    val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
    // The whole piece is dropped if the build script itself is excluded, because the dependency
    // list comes from it.
    if (aiExcludeService.isFileExcluded(buildGradleFile)) {
      return emptyList()
    }

    val moduleSystem = ProjectSystemUtil.getModuleSystem(currentModule) as? GradleModuleSystem ?: return emptyList()

    return StringBuilder()
      .apply {
        // Artifacts without an identifier are skipped. Sorting in descending order then taking 25
        // keeps the 25 identifiers that sort last, highest first. For example, 30 dependencies
        // shrink to 25.
        val artifactsIdentifiers = moduleSystem.getDirectDependencies(currentModule).mapNotNull { artifact -> artifact.toIdentifier() }.sortedByDescending { it }.take(25)
        appendLine("\nThe current module is called ${currentModule.name}.\nSome of its direct dependencies are:")
        append(artifactsIdentifiers.joinToString("\n"))
      }.trim().toString().let {
        listOf(TextContextPiece(it, listOf(buildGradleFile)))
      }
  }
}
