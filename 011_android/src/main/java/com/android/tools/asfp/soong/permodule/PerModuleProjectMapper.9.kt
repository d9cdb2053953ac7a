package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.ManifestReader
import com.android.tools.asfp.soong.graph.ModuleKind
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.render.JarCandidates
import com.android.tools.asfp.soong.render.RenderPlan
import com.android.tools.asfp.soong.render.RenderSourceUnit
import com.android.tools.asfp.soong.render.SoongRenderResolver
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

class PerModuleProjectMapper(
  private val graph: SoongModuleGraph,
  private val queries: SoongGraphQueries,
) {
  // Canonicalizes every path of the candidates and interns the result, so equal
  // candidates share one instance.
  private fun JarCandidates.canonical(
    jarCandidatesCache: ConcurrentHashMap<JarCandidates, JarCandidates>,
    pathCache: ConcurrentHashMap<Path, Path>,
  ): JarCandidates {
    val canonicalStages = stages.map { it.canonicalPaths(pathCache) }
    val canonicalOwnLocalJars = ownLocalJars.canonicalPaths(pathCache)
    val canonicalAars = aars.canonicalPaths(pathCache)
    val canonicalHeaderJars = headerJars.canonicalPaths(pathCache)
    val candidate =
      copy(
        stages = canonicalStages,
        ownLocalJars = canonicalOwnLocalJars,
        aars = canonicalAars,
        headerJars = canonicalHeaderJars,
      )
    // putIfAbsent returns the instance already stored for an equal key, so the first interned copy
    // wins and later equal candidates are dropped in favour of it.
    return jarCandidatesCache.putIfAbsent(candidate, candidate) ?: candidate
  }

  /**
   * Fallback keys are canonicalized too; if two keys canonicalize to the same path, associate
   * keeps the last one.
   */
  private fun RenderSourceUnit.canonical(pathCache: ConcurrentHashMap<Path, Path>): RenderSourceUnit =
    copy(
      sources = sources.canonicalPaths(pathCache),
      generatedSources = generatedSources.canonicalPaths(pathCache),
      srcJars = srcJars.canonicalPaths(pathCache),
      compileRJar = compileRJar?.canonical(pathCache),
      resourceDirs = resourceDirs.canonicalPaths(pathCache),
      resourceZips = resourceZips.canonicalPaths(pathCache),
      jarjarRules = jarjarRules.canonicalPaths(pathCache),
      kotlinPluginJars = kotlinPluginJars.canonicalPaths(pathCache),
      kotlinPluginFallbacks =
        kotlinPluginFallbacks.entries.associate { (k, v) ->
          k.canonical(pathCache) to v.canonicalPaths(pathCache)
        },
    )

  /**
   * Throws if id is not in the graph.
   */
  private fun isProduction(id: SoongModuleId): Boolean = !graph.modules.getValue(id).isTest

  // The module's own parts plus the parts of every module it is associated with.
  private fun visible(
    partsOf: Map<SoongModuleId, Set<String>>,
    id: SoongModuleId,
  ): Set<String> =
    partsOf[id].orEmpty() +
      graph.modules.getValue(id).associates.flatMap { partsOf[it].orEmpty() }

  private fun isComposePlugin(jar: Path): Boolean = "compose" in jar.toString()

  /**
   * "compose" is matched case-sensitively, while "embeddable" is matched case-insensitively.
   */
  private fun isNonEmbeddableCompose(jar: Path): Boolean =
    isComposePlugin(jar) && !jar.toString().lowercase().contains("embeddable")

  private fun asLibrary(
    out: MutableList<Entry>,
    target: SoongModule,
    forHost: Boolean,
    export: Boolean,
    sdk: Boolean,
    libraryKind: LibraryKind,
  ) {
    out += libraryEntry(target, libraryKind, forHost, export, sdk)
  }

  private fun moduleEntries(module: SoongModule): Pair<List<Entry>, Set<LibraryKey>> {
    val keys = LinkedHashSet<LibraryKey>()
    // The keys set is filled while entries runs and returned in insertion order.
    return entries(module, keys) to keys
  }

  private fun renderPlan(
    jarCandidatesCache: ConcurrentHashMap<JarCandidates, JarCandidates>,
    pathCache: ConcurrentHashMap<Path, Path>,
    spec: IdeModuleSpec,
  ): Pair<SoongModuleId, RenderPlan> {
    // Throws if the spec has no Soong module.
    val id = spec.soongModule!!
    val plan = SoongRenderResolver.plan(graph, queries, id, ::readManifestFacts)
    return id to canonicalize(plan, jarCandidatesCache, pathCache)
  }

  // Manifest paths are relative to the build top.
  private fun readManifest(it: Path) = Optional.ofNullable(ManifestReader.read(graph.buildTop.resolve(it)))

  private fun pathName(it: Path): CharSequence = it.toString()

  companion object {
    val SOURCE_KINDS: Set<ModuleKind>

    internal val PREBUILT_COMPOSE_COMPILER_PLUGIN_PATH: Path

    // "17.0" gives 17; non-numeric input or values outside 1 to 9998 give null.
    fun parseJdepsSdkLevel(raw: String?): Int? =
      raw?.substringBefore('.')?.toIntOrNull()?.takeIf { it in 1 until 9999 }

    // Reads --release, -source/--source and -target/--target, either as "flag=value" or
    // as "flag value"; --release wins over -source, which wins over -target.
    fun parseJavaLanguageLevel(flags: List<String>): String? {
      // Splitting each entry on whitespace lets "-source 8" work whether passed as one string or
      // two.
      val tokens = flags.flatMap { it.trim().split(Regex("\\s+")) }.filter { it.isNotEmpty() }
      var releaseVer: String? = null
      var sourceVer: String? = null
      var targetVer: String? = null
      var i = 0
      while (i < tokens.size) {
        val flag = tokens[i]
        val eqIdx = flag.indexOf('=')
        val name = if (eqIdx >= 0) flag.substring(0, eqIdx) else flag
        val value = if (eqIdx >= 0) flag.substring(eqIdx + 1) else null
        when (name) {
          "--release" -> {
            // A bare flag consumes the next token as its value and advances i past it, so the
            // value is never read as a flag; a trailing flag with no value is ignored.
            val v = value ?: if (i + 1 < tokens.size) tokens[++i] else null
            // A later occurrence of the same flag overrides an earlier one, but a blank value
            // keeps the earlier setting.
            if (!v.isNullOrBlank()) releaseVer = v
          }
          "-source", "--source" -> {
            val v = value ?: if (i + 1 < tokens.size) tokens[++i] else null
            if (!v.isNullOrBlank()) sourceVer = v
          }
          "-target", "--target" -> {
            val v = value ?: if (i + 1 < tokens.size) tokens[++i] else null
            if (!v.isNullOrBlank()) targetVer = v
          }
        }
        i++
      }
      val rawVer = releaseVer ?: sourceVer ?: targetVer ?: return null
      // Strips a leading "1." so old and new spellings agree: "1.8" gives 8 and "17" gives 17;
      // anything non-numeric yields null.
      val clean = rawVer.trim().removePrefix("1.").toIntOrNull() ?: return null
      // Values 1 to 9 keep the JDK_1_ form, e.g. 8 gives "JDK_1_8", while 17 gives "JDK_17".
      return when {
        clean in 1 until 9 -> "JDK_1_$clean"
        clean == 9 -> "JDK_1_9"
        else -> "JDK_$clean"
      }
    }

    // Light R classes are on unless the asfp.light.r system property is "false".
    fun isLightREnabled(): Boolean =
      System.getProperty("asfp.light.r")?.trim()?.equals("false", ignoreCase = true) != true
  }

  private data class Entry(
    val target: Target,
    val exported: Boolean,
    val front: Boolean,
    val library: LibraryKey? = null,
  ) {
    /**
     * Null for targets that are not modules.
     */
    val module: SoongModuleId?
      get() = (target as? Target.Module)?.id
  }
}
