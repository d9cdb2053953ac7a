package com.google.studiobot.datamodel.skills

/** The YAML front matter of a `SKILL.md` file: the skill's name and what it is for. */
data class SkillFrontmatter(val name: String, val description: String)
