package com.google.studiobot.agentsdk.skills

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Skills that a plug-in offers to a project beside the `SKILL.md` files of the skill folders. */
interface SkillProvider {
  suspend fun getSkills(project: Project): List<Skill>

  companion object {
    val EP_NAME: ExtensionPointName<SkillProvider> = ExtensionPointName.create("com.google.studiobot.skillProvider")
  }
}
