/*
 * Supplies the tool list for this provider. Three tools are always included, and a Studio flag
 * read on every call adds either nine project-structure tools or one generic build tool. Each call
 * returns a new list of new tool instances, so nothing is shared between callers.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.gradle.VersionLookupTool
import com.android.studio.ml.gradle.updatedeps.UpdateDepsRefactoringTool
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider

class GradleToolsProvider : ToolsProvider {
  override fun getTools(): List<Tool<*>> {
    val tools = mutableListOf<Tool<*>>()
    tools.add(GradleSyncTool())
    tools.add(UpdateDepsRefactoringTool())
    tools.add(VersionLookupTool())

    if (StudioFlags.STUDIOBOT_INCLUDE_GRADLE_PROJECT_STRUCTURE_TOOLS_BY_DEFAULT.get()) {
      tools.add(GradleBuildTool())
      tools.add(GetGradleArtifactFromFile())
      tools.add(GetAssembleTaskForArtifact())
      tools.add(GetArtifactConsumers())
      tools.add(GetBuildFileLocation())
      tools.add(GetTestTaskForArtifact())
      tools.add(GetTopLevelSubProjects())
      tools.add(GetUnitTestForArtifact())
      tools.add(GetSourceFoldersForArtifact())
    } else {
      tools.add(GradleBuildGenericTool())
    }
    return tools
  }
}
