package com.google.studiobot.datamodel.skills

/** The kind of folder a skill's file was found in. */
enum class SkillFolder {
  /** A folder shipped with the IDE or a tool it runs, not one the user writes. */
  BUILT_IN,
}
