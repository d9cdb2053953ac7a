/*
 * Gathers the skills available to a project. When the skills flag is on, it looks for two skill
 * folders under both the project base directory and the user's home directory. It then collects
 * every SKILL.md beneath those folders at any depth, and drops project files that the AI exclusion
 * rules cover. Each remaining file is parsed and only successful results are kept, after which
 * skills from plug-ins are appended. Folder lookup and the file walk each run inside a read
 * action.
 */
package com.google.studiobot.agentsdk.skills

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.AiExcludeService
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isFile
import com.intellij.project.stateStore
import java.io.File

@Suppress("UnstableApiUsage")
internal class SkillRegistryImpl(
    private val project: Project,
) : SkillRegistry {
  /**
   * Returns an empty list before touching any file when the flag is off; files that fail to parse
   * are skipped without error.
   */
  override suspend fun getSkills(): List<Skill> {
    if (!StudioBotFlags.getInstance().isSkillsEnabled) return emptyList()

    val excludeService = project.service<AiExcludeService>()
    // When the base directory cannot be resolved this is null, and then no file is filtered out as
    // excluded.
    val projectBaseDir =
      VfsUtil.findFileByIoFile(project.stateStore.projectBasePath.toFile(), true)
    return findSkillDirectories()
      .flatMap { findSkillFiles(it) }
      .filterNot { file ->
        // Only files inside the project are subject to the AI exclusion rules.
        projectBaseDir != null && VfsUtil.isAncestor(projectBaseDir, file, false) && excludeService.isFileExcluded(file)
      }
      .mapNotNull { (SkillParser.parse(it) as? SkillParsingResult.Success)?.skill } +
      // Skills that plug-ins offer (the skillProvider extension point) follow the skill folders'.
      SkillProvider.EP_NAME.extensionList.flatMap { it.getSkills(project) }
  }

  private suspend fun findSkillDirectories(): List<VirtualFile> =
    readAction {
      // Both relative paths are tried under each base directory, so up to four folders can be
      // found.
      val pathsToCheck = listOf(SkillRegistry.DEFAULT_SKILLS_DIR, SkillRegistry.AGENTS_SKILLS_DIR)
      val baseDirs =
        listOfNotNull(
          VfsUtil.findFileByIoFile(project.stateStore.projectBasePath.toFile(), true),
          System.getProperty("user.home")?.let { VfsUtil.findFileByIoFile(File(it),true) },
        )

      // distinct keeps a folder reached twice, for example when the project base directory is the
      // home directory, from having its SKILL.md files listed twice.
      baseDirs
        .flatMap { baseDir ->
          pathsToCheck.mapNotNull { path ->
            // Convert Path segments to Array<String> for the varargs
            VfsUtil.findRelativeFile(baseDir, *path.map { it.toString() }.toTypedArray())
          }
        }
        .filter { it.isDirectory }
        .distinct()
    }

  /**
   * The name match is exact, and a SKILL.md nested deep inside another skill's folder is returned
   * too.
   */
  private suspend fun findSkillFiles(skillsDir: VirtualFile): List<VirtualFile> =
    readAction {
      VfsUtil.collectChildrenRecursively(skillsDir)
        .filter { it.isFile && it.name == "SKILL.md" }
        .toList()
    }
}
