// Stand-in for what Gradle itself reads at sync: the settings file's included projects and each project's build file,
// its plugins, build types and the projects its dependencies blocks name (`project(":x")`). A build file whose brackets
// or strings do not close does not parse, and fails the sync.
package com.android.tools.idea.gradle.project.sync

import java.io.File

class GradleProjectFiles(val root: File) {
  /**
   * One Gradle project: its path (":" for the root), folder, build file and kind; [projectDependencies] are the
   * configuration and project path of each `project(...)` its dependencies blocks declare.
   */
  class Info(val gradlePath: String, val dir: File, val buildFile: File?, val kind: Kind, val buildTypes: List<String>,
             val projectDependencies: List<Pair<String, String>> = emptyList())

  enum class Kind { ANDROID, JVM, NONE }

  val settingsFile: File?
    get() = listOf("settings.gradle.kts", "settings.gradle").map { File(root, it) }.firstOrNull { it.isFile }

  /** The projects the settings file includes, root first; throws [IllegalStateException] with the reason when a file does not parse. */
  fun read(): List<Info> {
    val settings = settingsFile ?: error("No settings.gradle(.kts) in $root")
    val settingsText = settings.readText().also { checkSyntax(settings, it) }
    val included = INCLUDE.findAll(settingsText).flatMap { STRING.findAll(it.groupValues[1]).map { s -> s.groupValues[1] } }
      .map { if (it.startsWith(":")) it else ":$it" }.distinct().toList()
    return (listOf(":") + included).map { path ->
      val dir = if (path == ":") root else File(root, path.removePrefix(":").replace(':', '/'))
      val buildFile = listOf("build.gradle.kts", "build.gradle").map { File(dir, it) }.firstOrNull { it.isFile }
      val text = buildFile?.readText()?.also { checkSyntax(buildFile, it) } ?: ""
      // A plug-in declared with `apply false` (e.g. in the root build file) is not applied to this project.
      val applied = text.lines().filterNot { APPLY_FALSE.containsMatchIn(it) }.joinToString("\n")
      val kind = when {
        ANDROID_PLUGIN.containsMatchIn(applied) -> Kind.ANDROID
        JVM_PLUGIN.containsMatchIn(applied) -> Kind.JVM
        else -> Kind.NONE
      }
      val buildTypes = BUILD_TYPES.find(text)?.let { block -> BUILD_TYPE.findAll(block.groupValues[1]).map { it.groupValues[1] }.toList() }.orEmpty()
      val dependencies = DEPENDENCIES.findAll(text).flatMap { PROJECT_DEPENDENCY.findAll(block(text, it.range.last)) }
        .map { it.groupValues[1] to it.groupValues[2].let { p -> if (p.startsWith(":")) p else ":$p" } }.distinct().toList()
      Info(path, dir, buildFile, kind, (listOf("debug", "release") + buildTypes).distinct(), dependencies)
    }
  }

  /** The text of the block whose `{` is at [open], up to its closing `}`. */
  private fun block(text: String, open: Int): String {
    var depth = 0
    for (i in open until text.length) {
      if (text[i] == '{') depth++ else if (text[i] == '}' && --depth == 0) return text.substring(open + 1, i)
    }
    return text.substring(open + 1)
  }

  private fun checkSyntax(file: File, text: String) {
    val name = file.relativeTo(root).path
    val open = ArrayDeque<Pair<Char, Int>>()
    var line = 1
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        c == '\n' -> line++
        text.startsWith("//", i) -> { i = text.indexOf('\n', i).let { if (it < 0) text.length else it }; continue }
        text.startsWith("/*", i) -> {
          val end = text.indexOf("*/", i + 2).takeIf { it >= 0 } ?: error("$name:$line: unclosed comment")
          line += text.substring(i, end).count { it == '\n' }; i = end + 2; continue
        }
        c == '"' || c == '\'' -> {
          val end = generateSequence(i + 1) { it + 1 }.takeWhile { it < text.length && text[it] != '\n' }
            .firstOrNull { text[it] == c && text[it - 1] != '\\' } ?: error("$name:$line: unclosed string")
          i = end + 1; continue
        }
        c in "({[" -> open.addLast(c to line)
        c in ")}]" -> {
          val (top, _) = open.removeLastOrNull() ?: error("$name:$line: unexpected '$c'")
          if ("({[".indexOf(top) != ")}]".indexOf(c)) error("$name:$line: '$c' does not close '$top'")
        }
      }
      i++
    }
    open.lastOrNull()?.let { (c, at) -> error("$name:$at: '$c' is not closed") }
  }

  private companion object {
    val INCLUDE = Regex("""\binclude\s*\(?([^)\n]*)""")
    val STRING = Regex("""["']([^"']+)["']""")
    val ANDROID_PLUGIN = Regex("""com\.android\.(application|library)|android\.(application|library)\b""")
    val APPLY_FALSE = Regex("""\bapply\s+false\b""")
    val JVM_PLUGIN = Regex("""\bjava(-library)?\b|kotlin\("jvm"\)|org\.jetbrains\.kotlin\.jvm|\bapplication\b""")
    val BUILD_TYPES = Regex("""buildTypes\s*\{((?:[^{}]|\{[^{}]*})*)}""")
    val DEPENDENCIES = Regex("""\bdependencies\s*\{""")
    /** `implementation(project(":lib"))`, `api project(':lib')`, `testImplementation project(path: ':lib')`. */
    val PROJECT_DEPENDENCY = Regex("""\b(\w+)\s*\(?\s*project\s*\(\s*(?:path\s*[:=]\s*)?["']([^"']+)["']""")
    val BUILD_TYPE = Regex("""(?:getByName\(\s*"|create\(\s*"|\b)(\w+)"?\s*\)?\s*\{""")
  }
}
