// Stand-in for the IDE's com.android.tools.idea.studiobot.util agent file names: the instruction files an agent reads
// from the project.
package com.android.tools.idea.studiobot.util

/** The names of a project's agent instruction files, first the preferred one. */
val AGENT_FILE_NAMES: List<String> = listOf("AGENTS.md")
