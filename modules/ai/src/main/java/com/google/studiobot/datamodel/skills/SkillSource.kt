package com.google.studiobot.datamodel.skills

import com.google.studiobot.datamodel.config.ConfigScope

/** Where a skill was found: the kind of folder and the configuration scope. */
data class SkillSource(val folder: SkillFolder, val scope: ConfigScope)
