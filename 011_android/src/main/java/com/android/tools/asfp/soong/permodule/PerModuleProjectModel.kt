package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.graph.SoongModuleId
import java.nio.file.Path

/** The modules, libraries and include and exclude directories of a per-module project. */
data class PerModuleProjectModel(
  val modules: Map<String, IdeModuleSpec>,
  val libraries: Map<String, IdeLibrarySpec>,
  /** Directories included in the project. */
  val includeDirs: List<Path> = emptyList(),
  /** Directories excluded from the project. */
  val excludeDirs: List<Path> = emptyList(),
)

/**
 * Order for choosing a resource owner: modules without test roots first, then library owners before
 * app owners before non-Android modules, then by name.
 */
val RESOURCE_OWNER_ORDER: Comparator<IdeModuleSpec> =
  compareBy({ it.hasTestRoots }, { when (it.android?.projectType) {
    // false sorts before true, so modules without test roots come first.
    AndroidProjectType.LIBRARY -> 0
    AndroidProjectType.APP     -> 1
    null                       -> 2
  } }, { it.name })

/**
 * The sorted set of build targets for the outputs under [OUT_PATH] that the [requested] modules need:
 * the srcjars and generated files of every module that declares generated sources for them, the
 * class jars of every library they own, and the resource zips and manifest of those modules.
 *
 * [pass] selects which build pass's outputs this call returns (null = both). A generated artifact
 * belongs to the processor pass when its kind is in [PROCESSOR_SRCJARS], a library jar when the
 * library is a local header; resource zips and manifests belong to the main pass only.
 */
fun PerModuleProjectModel.buildTargets(
  requested: RequestedModules = RequestedModules.ALL, pass: BuildPass? = null,
): Set<String> {
  val declared = modules.values
    .filter { it.declaresGeneratedFor(requested) }
    .flatMap { (it.sources.srcJars + it.sources.generatedFiles).map { p -> p to (p.kind in PROCESSOR_SRCJARS) } }
  val libs = libraries.values
    .filter { it.owner in requested }
    .flatMap { lib -> lib.classes.map { it to (lib.kind == LibraryKind.LOCAL_HEADER) } }
  val androidOuts = (if (pass == null || pass == BuildPass.MAIN)
    modules.values.filter { it.declaresGeneratedFor(requested) }.flatMap {
      ((it.android?.resZips ?: emptyList<Path>()) + (it.android?.extraResZips ?: emptyList<Path>()) +
       listOfNotNull(it.android?.manifest)).filter { p -> p.startsWith(OUT_PATH) }
    }.map { it.toString() }
  else emptyList())
  // The sorted set also removes targets shared by several modules.
  return (
    (declared + libs)
      .filter { (p, processor) -> p.path.startsWith(OUT_PATH) && (pass == null || processor == (pass == BuildPass.PROCESSORS)) }
      .map { it.first.buildTarget } + androidOuts
  ).toSortedSet()
}

fun IdeModuleSpec.declaresGeneratedFor(requested: RequestedModules): Boolean =
  holders.any { it in requested } ||
  soongModule?.let { it in requested } == true

/**
 * The Soong modules behind [ideModule] and every module it transitively depends on: their holders
 * and own Soong modules, plus the owners of their library dependencies. Empty for an unknown module.
 */
fun PerModuleProjectModel.resolutionClosure(ideModule: String): Set<SoongModuleId> =
  closure(ideModule, visibleOnly = false)

/**
 * Like [resolutionClosure] but restricted to what [ideModule]'s classpath sees: direct
 * dependencies, and transitive ones only through exported edges. Direct dependencies are always
 * seen regardless of their flag.
 */
fun PerModuleProjectModel.visibleClosure(ideModule: String): Set<SoongModuleId> =
  closure(ideModule, visibleOnly = true)

private fun PerModuleProjectModel.closure(ideModule: String, visibleOnly: Boolean): Set<SoongModuleId> {
  if (ideModule !in modules) return emptySet()
  val out = LinkedHashSet<SoongModuleId>()
  // Seeding visited with the start module keeps a cycle back to it from queueing it again.
  val visited = hashSetOf(ideModule)
  val todo = ArrayDeque(listOf(ideModule))
  while (todo.isNotEmpty()) {
    val name = todo.removeFirst()
    val m = modules.getValue(name)
    out.addAll(m.holders)
    m.soongModule?.let { out.add(it) }
    for (d in m.dependencies) when (d) {
      is IdeDependency.Module  ->
        if ((visibleOnly && name != ideModule && !d.exported) || d.name !in modules || !visited.add(d.name)) continue
        else todo.add(d.name)
      is IdeDependency.Library ->
        if (visibleOnly && name != ideModule && !d.exported) continue
        else libraries[d.name]?.let { out.add(it.owner) }
      IdeDependency.InheritedSdk -> Unit  // no Soong module to add
    }
  }
  return out
}

/**
 * The Soong module ids touched by the difference against [previous]: for every module added, removed
 * or changed (ignoring its srcjars), the holders and Soong module of both versions; for every library
 * added, removed or changed, the owners of both versions.
 */
fun PerModuleProjectModel.changedSoongModules(previous: PerModuleProjectModel): Set<SoongModuleId> {
  val out = HashSet<SoongModuleId>()
  for (name in modules.keys + previous.modules.keys) {
    val now = modules[name]; val was = previous.modules[name]
    // Srcjar lists are left out of the comparison.
    if (now?.applied() == was?.applied()) continue
    // Both versions count, so a module whose holders or Soong module changed reports the old and
    // the new ids.
    for (m in listOfNotNull(now, was)) {
      out.addAll(m.holders)
      m.soongModule?.let { out.add(it) }
    }
  }
  for (name in libraries.keys + previous.libraries.keys) {
    val now = libraries[name]; val was = previous.libraries[name]
    // Library specs are compared by equality; a library whose owner changed adds both owners.
    if (now != was) for (lib in listOfNotNull(now, was)) out.add(lib.owner)
  }
  return out
}

/**
 * Blanking srcjars on both sides makes two specs that differ only in their srcjar lists compare
 * equal, so such modules are not reported as changed.
 */
private fun IdeModuleSpec.applied(): IdeModuleSpec = copy(sources = sources.copy(srcJars = emptyList()))

// The functions above, in the call form `f(model, ...)` their callers also use.
@JvmName("buildTargetsOf") fun buildTargets(model: PerModuleProjectModel, requested: RequestedModules = RequestedModules.ALL, pass: BuildPass? = null): Set<String> =
  model.buildTargets(requested, pass)
@JvmName("resolutionClosureOf") fun resolutionClosure(model: PerModuleProjectModel, ideModule: String): Set<SoongModuleId> = model.resolutionClosure(ideModule)
@JvmName("changedSoongModulesOf") fun changedSoongModules(model: PerModuleProjectModel, previous: PerModuleProjectModel): Set<SoongModuleId> =
  model.changedSoongModules(previous)
