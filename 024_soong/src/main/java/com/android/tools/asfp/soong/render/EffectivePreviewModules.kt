package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.graph.Artifact
import java.nio.file.Path

/**
 * Decides when a resource-only module [dependency][PreviewModuleFacts.resourceDependencies] should
 * instead be rendered as the module that actually consumes its resources.
 *
 * For every source-less resource-only Android library that is a resource dependency of at least
 * one non-test, non-synthetic Android module with sources, the best such consumer (see
 * [candidateOrder]) is substituted for it. Other modules map to themselves.
 */
object EffectivePreviewModules {

  private const val RRO_MARKER = "__auto_generated_rro"

  /** True for names containing the auto-generated RRO marker. */
  fun isSyntheticName(name: String): Boolean = name.contains(RRO_MARKER)

  /** Whether [facts] describe a source-less resource-only Android library. */
  fun isResourceOnlyLibrary(facts: PreviewModuleFacts): Boolean =
    facts.isAndroid && facts.isLibrary && !facts.hasSources && facts.hasOwnResources

  /** True when there is any file other than `BuildConfig.java`, or any generated file or srcjar. */
  fun hasCodeSources(
    files: Iterable<Path>,
    generatedFiles: Collection<Artifact> = emptyList(),
    srcJars: Collection<Artifact> = emptyList(),
  ): Boolean =
    files.any { it.fileName?.toString() != "BuildConfig.java" } ||
      generatedFiles.isNotEmpty() ||
      srcJars.isNotEmpty()

  /** Maps each consumed resource-only library to the consumer chosen by [candidateOrder]. */
  fun index(facts: Collection<PreviewModuleFacts>): Index {
    // Keyed by name; if two facts share a name, the later one wins.
    val resourceOnly = facts.filter(::isResourceOnlyLibrary).associateBy { it.name }
    if (resourceOnly.isEmpty()) return Index(emptyMap())
    val candidatesByResourceModule = HashMap<String, MutableList<PreviewModuleFacts>>()
    for (candidate in facts) {
      if (!candidate.isAndroid || !candidate.hasSources || candidate.isTest || candidate.isSynthetic) continue
      for (dep in candidate.resourceDependencies) {
        // Self-references and dependencies that are not resource-only libraries are never
        // redirected.
        if (dep == candidate.name || dep !in resourceOnly) continue
        candidatesByResourceModule.getOrPut(dep) { mutableListOf() }.add(candidate)
      }
    }
    return Index(
      candidatesByResourceModule
        .mapValues { (resourceModule, candidates) ->
          val module = resourceOnly.getValue(resourceModule)
          // A list exists only once a candidate was added to it, so minWith never sees an empty
          // list.
          candidates.minWith(candidateOrder(module)).name
        }
    )
  }

  class Index(private val redirects: Map<String, String>) {
    /** Effective module that should be compiled (may equal [name]). */
    fun effective(name: String): String = redirects[name] ?: name
  }

  /**
   * compareBy puts false before true, so each boolean key prefers the matching case. A library
   * with a null moduleDir or packageName makes that key true for every candidate, so it decides
   * nothing. Example: a direct dependent with closure 10 beats a same-folder non-direct one with
   * closure 3.
   */
  private fun candidateOrder(module: PreviewModuleFacts): Comparator<PreviewModuleFacts> =
    compareBy(
      { module.name !in it.directDependencies }, // 1) direct-dep first
      { module.moduleDir == null || it.moduleDir != module.moduleDir }, // 2) same Soong folder first
      { module.packageName == null || it.packageName != module.packageName }, // 3) same namespace first
      { it.staticClosureSize }, // 4) smaller static closure first
      { it.name }, // 5) deterministic
    )
}
