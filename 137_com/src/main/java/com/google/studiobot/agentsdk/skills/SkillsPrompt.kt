/*
 * Turns the project's skills into a system-message section for the model, or null when there are
 * none. Each skill's name, description and location go into an <available_skills> list. That list
 * is followed by instructions telling the model to pick a skill by its description and read the
 * file at its <path> with a read_file tool before acting. The location string is therefore what
 * the model is pointed at.
 */
package com.google.studiobot.agentsdk.skills

import com.intellij.openapi.project.Project

object SkillsPrompt {
  /**
   * Returns null rather than an empty string whenever the registry yields no skills.
   */
  suspend fun getSystemMessagePrompt(project: Project): String? {
    val skills = SkillRegistry.getInstance(project).getSkills()
    if (skills.isEmpty()) {
      return null
    }

    return buildString {
      // trimMargin strips only lines whose margin is '|', so the inserted skill blocks, already
      // flattened by trimIndent, keep their own indentation. Two skills give two <skill> blocks
      // joined by one newline.
      append(
        """
        |You are equipped with a dynamic library of "Skills".
        |Your goal is to identify when a skill is needed, load its instructions, and execute them faithfully.
        |
        |<available_skills>
        |${skills.joinToString("\n") { 
          """
        <skill>
            <name>${it.frontmatter.name}</name>
            <description>${it.frontmatter.description}</description>
            <path>${it.location}</path>
        </skill>
        """.trimIndent()
      }}
        |</available_skills>
        |
        |### Skill File Format
        |Each skill file at the provided `<path>` follows this structure:
        |1. **YAML Frontmatter** (at the top): Contains metadata like name and description.
        |2. **Body Content** (after the second `---`): The actual instructions you must follow.
        |
        |### Operational Protocol
        |
        |1. **IDENTIFICATION (Discovery)**
        |   - Analyze the user's request.
        |   - Check the `<description>` of all available skills.
        |   - If a skill appears relevant to the task, choose it.
        |   - *Constraint:* Do not guess the instructions. You currently only know the *description*, not the *how-to*.
        |
        |2. **ACTIVATION (Loading)**
        |   - Once a skill is identified, you MUST first read its definition file.
        |   - **Action:** Use the `read_file` tool to read the content at the `<path>` specified for that skill.
        |   - *Transparency:* Before calling the tool, output: "Activate Skill: [Skill Name]."
        |
        |3. **EXECUTION (Compliance)**
        |   - Focus on the **Body Content** (instructions) following the YAML frontmatter.
        |   - Execute the task strictly following those loaded instructions.
        |   - Do not rely on your general knowledge if the skill instructions differ.
        """
          .trimMargin()
      )
    }
  }
}
