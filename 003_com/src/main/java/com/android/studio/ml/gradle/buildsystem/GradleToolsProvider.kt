/*
 * Decides which agent tool sets are offered for a project. A project whose project system provider
 * id differs from the Gradle one gets none. A null project or a Gradle project gets the sync and
 * version-lookup sets, plus deploy and build sets chosen by two Studio flags. The flags are read
 * on every call to getToolSets, so the list follows their current values.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.deploy.DeployTool
import com.android.studio.ml.gradle.VersionLookupTool
import com.android.studio.ml.gradle.updatedeps.ReleaseNotesTool
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.google.aiplugin.agents.StaticToolSet
import com.google.aiplugin.agents.ToolSet
import com.google.aiplugin.agents.ToolSetId
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.toToolSet
import com.intellij.openapi.project.Project

/** Provides tool sets for syncing, building, deploying and querying the structure of Gradle projects. */
class GradleToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project?): List<ToolSet> {
    // A null project is not rejected, so a caller without a project still receives the full list
    // built below.
    if (project != null && !isGradleProject(project)) {
      return emptyList()
    }
    return buildList {
      add(GradleSyncTool().toToolSet(ToolSetId.SYNC_PROJECT))
      add(StaticToolSet(ToolSetId.VERSION_LOOKUP, listOf(VersionLookupTool(), ReleaseNotesTool())))
      if (StudioFlags.STUDIOBOT_DEPLOY_TOOLS_BY_DEFAULT.get()) {
        add(DeployTool().toToolSet(ToolSetId.DEPLOY))
      }
      // With this flag on, the structure tool set is added and the build set uses GradleBuildTool;
      // with it off, GradleBuildGenericTool is used instead, so BUILD_PROJECT appears exactly once
      // either way.
      if (StudioFlags.STUDIOBOT_INCLUDE_GRADLE_PROJECT_STRUCTURE_TOOLS_BY_DEFAULT.get()) {
        add(StaticToolSet(ToolSetId.BUILD_PROJECT, listOf(GradleBuildTool(), GradleAssembleAllTool())))
        add(
          StaticToolSet(
            ToolSetId.GRADLE_STRUCTURE,
            listOf(
              GetGradleArtifactFromFile(),
              GetAssembleTaskForArtifact(),
              GetArtifactConsumers(),
              GetBuildFileLocation(),
              GetTestTaskForArtifact(),
              GetTopLevelSubProjects(),
              GetTestArtifacts(),
              GetSourceFoldersForArtifact(),
            ),
          )
        )
      } else {
        add(StaticToolSet(ToolSetId.BUILD_PROJECT, listOf(GradleBuildGenericTool(), GradleAssembleAllTool())))
      }
    }
  }

  /** Checks whether the project system provider of the project is the Gradle one. */
  private fun isGradleProject(project: Project) =
    ProjectSystemService.getInstance(project).state?.providerId ==
      "com.android.tools.idea.GradleProjectSystem"
}
