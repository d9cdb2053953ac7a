package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.studio.ml.bot.agents.tools.AgentChanges
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Finds the project's dependencies that have newer versions and upgrades them: the "group:name:version" strings of the
 * build files and the libraries of the version catalog (gradle/libs.versions.toml, with inline versions or
 * `version.ref`s), looked up in the Maven repositories the project's settings and build files declare by URL.
 */
object UpdateDependenciesProcessor {
  private val BUILD_FILE_NAMES = setOf("build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts", "libs.versions.toml")
  private val COORDINATE = Regex("""["']([\w.\-]+):([\w.\-]+):([\w.\-]+)["']""")
  private val REPOSITORY_URL = Regex("""(?:url\s*=?\s*(?:uri\()?|maven\()\s*["']((?:https?|file):[^"']+)["']""")
  private val CATALOG_MODULE = Regex("""module\s*=\s*"([\w.\-]+):([\w.\-]+)"""")
  private val CATALOG_VERSION = Regex("""version\s*=\s*"([^"]+)"""")
  private val CATALOG_VERSION_REF = Regex("""version\.ref\s*=\s*"([^"]+)"""")
  private val METADATA_VERSION = Regex("<version>\\s*([^<\\s]+)\\s*</version>")

  /** Where a dependency's version is written: the file and the version text's range in it. */
  internal class Declaration(val file: VirtualFile, val range: IntRange, val library: UpgradedLibrary)

  /** The upgrades found in [project], ready for the user's choice and [UpdateDependenciesContinuation.finish]. */
  fun analyze(project: Project): UpdateDependenciesContinuation {
    val texts = buildFiles(project).associateWith { textOf(it) }
    val repositories = repositories(texts.values)

    // Each place a version is written: "group:name" and the version's range in its file.
    val found = texts.flatMap { (file, text) ->
      val declared = COORDINATE.findAll(text).map { Triple(file, "${it.groupValues[1]}:${it.groupValues[2]}", it.groups[3]!!.range) }.toList()
      declared + if (file.name.endsWith(".toml")) catalogDeclarations(file, text) else emptyList()
    }.filter { (file, _, range) -> isFixedVersion(texts.getValue(file).substring(range)) }

    val manager = UpgradedLibraryManager()
    val groups = mutableMapOf<String, UpgradedLibraryGroup>()
    val libraries = mutableMapOf<Pair<String, String>, UpgradedLibrary?>()
    val declarations = found.mapNotNull { (file, artifact, range) ->
      val from = texts.getValue(file).substring(range)
      val library = libraries.getOrPut(artifact to from) {
        val to = chooseUpgrade(from, availableVersions(repositories, artifact)) ?: return@getOrPut null
        val group = groups.getOrPut(artifact.substringBefore(':')) { UpgradedLibraryGroup().also { manager.groups += it } }
        UpgradedLibrary(group, artifact, from, to).also { group.libraries += it }
      } ?: return@mapNotNull null
      Declaration(file, range, library)
    }
    manager.groups.sort()
    return UpdateDependenciesContinuation(manager, declarations, texts)
  }

  /**
   * The version to upgrade [current] to: the newest of [available] above it, a stable one unless [current] is itself a
   * preview; null when there is none.
   */
  internal fun chooseUpgrade(current: String, available: List<String>): String? {
    val from = Version.parse(current)
    return available.map { it to Version.parse(it) }
      .filter { (_, version) -> version > from && (from.isPreview || !version.isPreview) }
      .maxByOrNull { it.second }?.first
  }

  private fun isFixedVersion(version: String) = version.isNotEmpty() && version.none { it in "+[]()," } && !version.startsWith("latest")

  /** The catalog's libraries: `module = "g:n"` with `version = "v"`, or `version.ref` naming a [versions] entry. */
  private fun catalogDeclarations(file: VirtualFile, text: String): List<Triple<VirtualFile, String, IntRange>> {
    val versions = Regex("""(?m)^\s*([\w.\-]+)\s*=\s*"([^"]+)"""").findAll(text.substringAfter("[versions]", "").substringBefore("\n["))
      .associate { it.groupValues[1] to it.groups[2]!!.range.let { r -> r.shift(text.indexOf("[versions]") + "[versions]".length) } }
    return text.split("\n").runningFold(0) { offset, line -> offset + line.length + 1 }.zip(text.split("\n")).mapNotNull { (offset, line) ->
      val module = CATALOG_MODULE.find(line) ?: return@mapNotNull null
      val artifact = "${module.groupValues[1]}:${module.groupValues[2]}"
      val range = CATALOG_VERSION.find(line)?.groups?.get(1)?.range?.shift(offset)
        ?: CATALOG_VERSION_REF.find(line)?.groupValues?.get(1)?.let { versions[it] }
        ?: return@mapNotNull null
      Triple(file, artifact, range)
    }
  }

  private fun IntRange.shift(offset: Int) = (first + offset)..(last + offset)

  /** The versions of [artifact] ("group:name") that the repositories [project]'s build files declare by URL list. */
  fun publishedVersions(project: Project, artifact: String, extraRepositories: List<String> = emptyList()): List<String> =
    availableVersions(repositories(buildFiles(project).map { textOf(it) }) + extraRepositories, artifact)

  private fun buildFiles(project: Project): List<VirtualFile> {
    val base = Path.of(project.basePath!!)
    return Files.walk(base, 4).use { paths ->
      paths.filter { it.isRegularFile() && it.name in BUILD_FILE_NAMES && base.relativize(it).none { part -> part.name == "build" || part.name.startsWith(".") } }
        .toList()
    }.mapNotNull { LocalFileSystem.getInstance().refreshAndFindFileByNioFile(it) }
  }

  private fun repositories(texts: Collection<String>): List<String> =
    texts.flatMap { text -> REPOSITORY_URL.findAll(text).map { it.groupValues[1].trimEnd('/') } }.distinct()

  /** The versions the repositories' maven-metadata.xml list for [artifact]. */
  private fun availableVersions(repositories: List<String>, artifact: String): List<String> {
    val (group, name) = artifact.split(":")
    return repositories.flatMap { repository ->
      val metadata = runCatching { URI("$repository/${group.replace('.', '/')}/$name/maven-metadata.xml").toURL().readText() }.getOrNull()
      metadata?.let { METADATA_VERSION.findAll(it).map { match -> match.groupValues[1] }.toList() }.orEmpty()
    }.distinct()
  }

  private fun textOf(file: VirtualFile): String =
    FileDocumentManager.getInstance().getCachedDocument(file)?.text ?: String(file.contentsToByteArray(), Charsets.UTF_8)

  /** The analysis' result: the upgrades found, applied by [finish] to the files as they were analysed. */
  class UpdateDependenciesContinuation internal constructor(
    val libraryManager: UpgradedLibraryManager,
    private val declarations: List<Declaration>,
    private val analysedTexts: Map<VirtualFile, String>,
  ) {
    /** The files [finish] changed, with their texts from before. */
    val agentChanges: MutableList<AgentChanges.ChangedFile> = mutableListOf()

    /** Whether the analysed files are unchanged since the analysis. */
    fun stillValid(): Boolean = analysedTexts.all { (file, text) -> file.isValid && textOf(file) == text }

    /** Writes the included libraries' new versions into their files; false when the files changed since the analysis. */
    fun finish(): Boolean {
      if (!stillValid()) return false
      val included = libraryManager.getIncludedLibraries().toSet()
      for ((file, fileDeclarations) in declarations.filter { it.library in included }.groupBy { it.file }) {
        val original = analysedTexts.getValue(file)
        val text = StringBuilder(original)
        fileDeclarations.distinctBy { it.range.first }.sortedByDescending { it.range.first }
          .forEach { text.replace(it.range.first, it.range.last + 1, it.library.toVersion) }
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
        document.setText(text)
        FileDocumentManager.getInstance().saveDocument(document)
        agentChanges += AgentChanges.ChangedFile(file, original)
      }
      return true
    }
  }
}
