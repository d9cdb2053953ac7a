package com.google.studiobot.agentsdk.skills

/** The outcome of reading one `SKILL.md` file. */
sealed interface SkillParsingResult {
  data class Success(val skill: Skill) : SkillParsingResult

  /** The file could not be read, or its front matter lacks a name or a description. */
  data class Failure(val message: String) : SkillParsingResult
}
