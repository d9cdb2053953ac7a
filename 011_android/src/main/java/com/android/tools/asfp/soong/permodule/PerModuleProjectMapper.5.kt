package com.android.tools.asfp.soong.permodule

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import java.nio.file.Path

/** Maps [SoongModuleGraph] nodes to `IdeModuleSpec`s. */
@StabilityInferred(parameters = 0)
class PerModuleProjectMapper(
    private val graph: SoongModuleGraph,
) {
    /**
     * Merges [front] and [rest] into one dependency list:
     * - first-occurrence wins for non-exported core fields,
     * - exported flags are OR-accumulated across collisions,
     * - ordering is preserved by key insertion order, and
     * - SDK/kind mismatches keep the existing entry (no rebuild fallback).
     */
    private fun mergeFront(
        front: List<IdeDependency>,
        rest: List<IdeDependency>,
    ): List<IdeDependency> {
        // mutableMapOf keeps insertion order, so every entry of front comes before any new entry
        // from rest. The kind prefix keeps a module and a library with the same name in separate
        // slots.
        val slots = mutableMapOf<String, IdeDependency>()
        (front + rest).forEach { d ->
            val key = when (d) {
                is IdeDependency.Module -> "m:${d.name}"
                is IdeDependency.Library -> "l:${d.name}"
                IdeDependency.InheritedSdk -> "sdk"
            }
            val existing = slots[key]
            // Keys carry the kind, so the else branch is only reached for a repeated InheritedSdk,
            // which keeps the first one.
            val merged = when {
                existing == null -> d
                existing is IdeDependency.Module && d is IdeDependency.Module -> {
                    existing.copy(exported = existing.exported || d.exported)
                }

                existing is IdeDependency.Library && d is IdeDependency.Library -> {
                    existing.copy(exported = existing.exported || d.exported)
                }

                else -> existing
            }
            slots[key] = merged
        }
        return slots.values.toList()
    }

    private fun IdeDependency.unexported(): IdeDependency =
        when (this) {
            is IdeDependency.Module -> copy(exported = false)
            is IdeDependency.Library -> copy(exported = false)
            IdeDependency.InheritedSdk -> this
        }

    /**
     * Names of the modules reachable from [startName] through its direct module dependencies and,
     * beyond those, through exported ones only; with [androidOnly], only Android modules count.
     */
    private fun reachableModules(
        startName: String,
        rawModules: Map<String, IdeModuleSpec>,
        androidOnly: Boolean,
    ): Set<String> {
        val seen = HashSet<String>()
        val frontier = ArrayDeque<String>()
        val start = rawModules[startName] ?: return emptySet()
        // The first hop takes direct module dependencies whether or not they are exported. Later
        // hops take exported ones only.
        for (dep in start.dependencies) {
            if (dep !is IdeDependency.Module) continue
            val ms = rawModules[dep.name] ?: continue
            if (androidOnly && ms.android == null) continue
            // seen.add returns false on a repeat, so each module is queued at most once and
            // dependency cycles end. An unknown start name yields an empty set.
            if (seen.add(dep.name)) frontier.add(dep.name)
        }
        while (frontier.isNotEmpty()) {
            val ms = rawModules[frontier.removeFirst()] ?: continue
            for (dep in ms.dependencies) {
                if (dep !is IdeDependency.Module) continue
                if (!dep.exported) continue
                val leaf = rawModules[dep.name] ?: continue
                if (androidOnly && leaf.android == null) continue
                if (seen.add(dep.name)) frontier.add(dep.name)
            }
        }
        return seen
    }

    /**
     * Keys (`m:` for modules, `l:` for libraries) of everything exported along the dependency
     * chains that start at [id].
     */
    private fun exportedClosure(
        id: SoongModuleId,
        dependencies: Map<SoongModuleId, List<IdeDependency>>,
    ): Set<String> {
        val result = LinkedHashSet<String>()
        val queue = ArrayDeque(listOf(id))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val deps = dependencies[current].orEmpty()
            deps.forEach {
                when (it) {
                    IdeDependency.InheritedSdk -> {}
                    is IdeDependency.Library -> {
                        if (it.exported) result.add("l:${it.name}")
                    }

                    is IdeDependency.Module -> {
                        // A module is queued only the first time its key is added, so cycles end.
                        // Libraries are recorded but never expanded.
                        if (it.exported && result.add("m:${it.name}")) {
                            queue.add(SoongModuleId(it.name))
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Maps each spec name to the selected Soong modules that compile any of the source items
     * that spec holds.
     */
    private fun holders(
        selected: List<SoongModule>,
        specs: Map<String, IdeModuleSpec>,
    ): Map<String, Set<SoongModuleId>> {
        val ownerOfFile = HashMap<Path, String>()
        specs.values.forEach { spec ->
            val items = spec.sources.items()
            // When several specs list the same file, the spec visited last owns it.
            for (f in items) ownerOfFile[f] = spec.name
        }
        val result = HashMap<String, MutableSet<SoongModuleId>>()
        selected.forEach { sm ->
            val items = sm.sources.items()
            items.forEach {
                // getValue throws if a selected module compiles a file that no spec lists.
                val owner = ownerOfFile.getValue(it)
                result.getOrPut(owner) { HashSet<SoongModuleId>() }.add(sm.id)
            }
        }
        return result
    }

    /**
     * Iteratively marks every spec reachable from a production-rooted spec as production and
     * returns the remaining spec names as the test-rooted set.
     */
    private fun testRooted(
        specs: Map<String, IdeModuleSpec>,
        holders: Map<String, Set<SoongModuleId>>,
    ): Set<String> {
        val production = HashSet<String>()
        val roots = specs.values.filter { spec ->
            spec.soongModule?.value?.let { testRootedIsProduction(it) } == true || (holders[spec.name].orEmpty()).any {
                testRootedIsProduction(it.value)
            }
        }
        val frontier = ArrayDeque(roots.map { it.name })
        while (frontier.isNotEmpty()) {
            val name = frontier.removeFirst()
            // A name already marked production is skipped, which keeps cycles from looping.
            if (!production.add(name)) continue
            // getValue throws if a dependency names a module missing from specs.
            specs.getValue(name).dependencies.filterIsInstance<IdeDependency.Module>()
                .forEach { dep ->
                    if (dep.name !in production) frontier.add(dep.name)
                }
        }
        return specs.keys - production
    }

    private fun kotlinFriends(
        spec: IdeModuleSpec,
        counted: List<SoongModuleId>,
        partsOf: Map<SoongModuleId, Set<String>>,
    ): List<String> = (counted
        .map { kotlinFriendsVisible(partsOf, it.value) }
        .reduceOrNull { a, b -> a intersect b }.orEmpty()
        .filter { it != spec.name }.sorted())

    /** The analysis-affecting `kotlincflags` that every holding module has in common. */
    private fun kotlinCompilerFlags(counted: List<SoongModuleId>): List<String> {
        val perHolder = counted.map { id ->
            pairTwoTokenFlags(graph.modules.getValue(id).kotlincFlags)
                .filter { affectsAnalysis(it) }
        }
        // The order follows the first holder's flags. A flag must appear in every holder's list to
        // stay. With no holders the result is empty.
        val common = perHolder.reduceOrNull { acc, next -> acc.filter { it in next } }.orEmpty()
        return common.distinct()
    }

    /** Joins a flag that takes a separate value with the token that follows it. */
    private fun pairTwoTokenFlags(rawFlags: List<String>): List<String> {
        val trimmed = rawFlags.map { it.trim() }.filter { it.isNotEmpty() }
        val out = ArrayList<String>(trimmed.size)
        var i = 0
        while (i < trimmed.size) {
            val current = trimmed[i]
            // Flags that already carry a value (space, '=', ':') and the -J, -Werror and -nowarn
            // families never take the next token.
            val take = current.startsWith("-") &&
                !current.contains(' ') &&
                !current.contains('=') &&
                !current.contains(':') &&
                !current.startsWith("-J") &&
                !current.startsWith("-Werror") &&
                !current.startsWith("-nowarn")
            val next = trimmed.getOrNull(i + 1)
            // A following option or @argfile is not taken as a value. For example, ["-jvm-target",
            // "17", "-Xfoo=bar"] becomes ["-jvm-target 17", "-Xfoo=bar"]. A flag in last position
            // stays alone.
            if (!take || next == null || next.startsWith("-") || next.startsWith("@")) {
                out += current
                i += 1
            } else {
                out += "$current $next"
                i += 2
            }
        }
        return out
    }
}
