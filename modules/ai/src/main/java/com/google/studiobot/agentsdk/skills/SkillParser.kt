/*
 * Parses a skill file into a Skill or into a failure message naming the file's path. It reads the
 * text as UTF-8, requires `---` as the first line and a closing `---`, reads the flat `key: value`
 * lines between them, and takes the rest as the body. parseAndLog logs failures and gives null
 * instead.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFrontmatter
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

/**
 * Reads a `SKILL.md` file: YAML front matter between two `---` lines, holding at least `name:` and
 * `description:`, then the body (the skill's instructions).
 */
object SkillParser {
  private val LOG = Logger.getInstance(SkillParser::class.java)

  fun parse(vfsFile: VirtualFile, source: SkillSource? = null): SkillParsingResult {
    val text =
      try {
        String(vfsFile.contentsToByteArray(), Charsets.UTF_8)
      } catch (e: IOException) {
        return SkillParsingResult.Failure("${vfsFile.path}: cannot be read: ${e.message}")
      }
    val lines = text.lines()
    if (lines.firstOrNull()?.trim() != "---") {
      return SkillParsingResult.Failure("${vfsFile.path}: no front matter (the file must start with ---)")
    }
    // Finds the closing `---` by searching from the second line, then adds 1 back, so a miss (-1)
    // becomes 0; e.g. lines `---`, `name: a`, `---` give end 2.
    val end = lines.drop(1).indexOfFirst { it.trim() == "---" } + 1
    if (end == 0) return SkillParsingResult.Failure("${vfsFile.path}: the front matter is not closed by ---")
    val fields =
      lines.subList(1, end).mapNotNull { line ->
        val colon = line.indexOf(':')
        // Indented lines and lines without a colon are skipped; the value keeps any colons after
        // the first, and a repeated key keeps its last value.
        if (colon < 0 || line.startsWith(" ")) null
        else line.substring(0, colon).trim() to line.substring(colon + 1).trim().removeSurrounding("\"").removeSurrounding("'")
      }.toMap()
    val name = fields["name"].orEmpty()
    val description = fields["description"].orEmpty()
    if (name.isEmpty() || description.isEmpty()) {
      return SkillParsingResult.Failure("${vfsFile.path}: the front matter needs a name and a description")
    }
    // The body is every line after the closing `---`, trimmed.
    val body = lines.drop(end + 1).joinToString("\n").trim()
    return SkillParsingResult.Success(Skill(SkillFrontmatter(name, description), body, vfsFile.path, source))
  }

  /** The skill of [vfsFile], or null after logging why it could not be read. */
  fun parseAndLog(vfsFile: VirtualFile, source: SkillSource? = null): Skill? =
    when (val result = parse(vfsFile, source)) {
      is SkillParsingResult.Success -> result.skill
      is SkillParsingResult.Failure -> {
        LOG.warn(result.message)
        null
      }
    }
}
