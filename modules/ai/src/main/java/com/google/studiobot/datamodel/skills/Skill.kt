package com.google.studiobot.datamodel.skills

/**
 * A skill read from a `SKILL.md` file: its [frontmatter], the instructions of its [body], the
 * [location] (path) of its file, and its [source] when the finder names one.
 */
data class Skill(
  val frontmatter: SkillFrontmatter,
  val body: String,
  val location: String,
  val source: SkillSource? = null,
)
