/*
 * Supplies at most one agent skill: after flag and project-system checks, it locates SKILL.md
 * under a distribution directory and parses it through the VFS, off the calling thread.
 */
package com.android.tools.idea.projectsystem.lightbuild.studiobot

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.lightbuild.LightbuildInvocationService
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [SkillProvider] that serves the Lightbuild bundled `SKILL.md` found in the distribution dir.
 * Gated by [StudioFlags.LIGHTBUILD_ENABLE] and project system.
 *
 * [distributionDirProvider] resolves the distribution dir; by default it asks the
 * [LightbuildInvocationService] of the project.
 */
class LightbuildSkillsProvider(
  private val distributionDirProvider: (Project) -> File? = { project ->
    project.service<LightbuildInvocationService>().resolveDistributionDir()
  }
) : SkillProvider {

  // Yields an empty list instead of failing when either check fails, no directory resolves, or the
  // file cannot be found.
  override suspend fun getSkills(project: Project): List<Skill> {
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) return emptyList()
    if (ProjectSystemUtil.getProjectSystem(project) !is LightbuildProjectSystem) return emptyList()
    // Directory resolution and the refreshing VFS lookup may touch disk, so both run on the IO
    // dispatcher.
    return withContext(Dispatchers.IO) {
      val source = SkillSource(folder = SkillFolder.BUILT_IN, scope = ConfigScope.IDE)
      val dir = distributionDirProvider(project)
      val skill =
        dir?.resolve("SKILL.md")?.let { skillFile ->
          VfsUtil.findFileByIoFile(skillFile, true)?.let {
            SkillParser.parseAndLog(vfsFile = it, source = source)
          }
        }
      // A null from any step gives an empty list; otherwise a one-element list.
      listOfNotNull(skill)
    }
  }
}
