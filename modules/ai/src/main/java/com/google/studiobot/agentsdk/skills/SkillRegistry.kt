package com.google.studiobot.agentsdk.skills

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** The skills the assistant may use in a project. */
interface SkillRegistry {
  suspend fun getSkills(): List<Skill>

  companion object {
    /** Skill folders, relative to the project's folder and to the user's home. */
    val DEFAULT_SKILLS_DIR: Path = Path.of(".skills")
    val AGENTS_SKILLS_DIR: Path = Path.of(".agents", "skills")

    fun getInstance(project: Project): SkillRegistry = project.service()
  }
}
