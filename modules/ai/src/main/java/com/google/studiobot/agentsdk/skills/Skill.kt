package com.google.studiobot.agentsdk.skills

/** The agent SDK's name for the skill data model, which the registry and its callers use. */
typealias Skill = com.google.studiobot.datamodel.skills.Skill
