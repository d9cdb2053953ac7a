/*
 * Reads the soong jdeps JSON into entries keyed by module name and turns each entry into one
 * SoongModule of a SoongModuleGraph. A private Builder first walks every entry to fill lookup
 * tables: normalized types and kinds, normalized dependency names, chosen variants, name aliases
 * and sysprop `_public` pairs. It then registers synthetic prebuilt SDK modules for `sdk_android_`
 * references. Only after that does build map the entries to modules in parallel, reading those
 * tables and writing only the concurrent genrule-input cache. Synthetic SDKs are added to the
 * graph after the entry modules.
 */
package com.android.tools.asfp.soong.graph

import com.android.tools.asfp.soong.isInOutDir
import com.android.tools.asfp.soong.isJvmSource
import com.android.tools.asfp.soong.isUnder
import com.android.tools.asfp.soong.parallelMap
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds a [SoongModuleGraph] from a soong `module_bp_java_deps.json`.
 */
object SoongGraphLoader {

    /**
     * Within each set, selectVariants prefers the first-listed type ("device", "host") and uses
     * the other one only as a fallback.
     */
    private val DEVICE_VARIANTS = setOf("device", "apex")
    private val HOST_VARIANTS = setOf("host", "host_cross")

    /**
     * Load the jdeps file produced by soong.
     *
     * [jdeps] defaults to `out/soong/module_bp_java_deps.json` under the build top.
     */
    fun load(buildTop: Path, jdeps: Path = buildTop.resolve("out/soong/module_bp_java_deps.json")): SoongModuleGraph {
        // The modification time is read before the file is parsed, and Files.getLastModifiedTime
        // throws when the file is missing, so a missing jdeps file fails here.
        val inputs = GraphInputs(jdeps, Files.getLastModifiedTime(jdeps).toMillis())
        return build(buildTop, inputs, readJdeps(jdeps))
    }

    /**
     * Entry point for already parsed entries; each call creates a fresh Builder, so no lookup
     * table is shared between two graphs.
     */
    fun build(buildTop: Path, inputs: GraphInputs, entries: Map<String, JdepsEntry>): SoongModuleGraph =
        Builder(buildTop, entries).build(inputs)

    /**
     * Holds the lookup tables for one graph: they are filled once from all entries and then read
     * while the modules are built.
     */
    private class Builder(private val buildTop: Path, private val entries: Map<String, JdepsEntry>) {

        // Normalized module type and classified kind per entry name.
        private val types = HashMap<String, String>(entries.size)
        // Read by kindOf while dependency edges are built, and for producer modules while
        // source-jar kinds are chosen.
        private val kinds = HashMap<String, ModuleKind>(entries.size)

        // Normalized name to the first entry name that normalizes to it.
        private val normalizedKeys = HashMap<String, String>(entries.size)

        // Memoized source inputs of genrules and filegroups, keyed by resolved module name.
        private val genruleInputs = ConcurrentHashMap<String, List<String>>()

        // Synthetic prebuilt modules for `sdk_android_<N>` references without an entry of their own.
        private val syntheticSdks = LinkedHashMap<String, SoongModule>()

        // Synthetic SDKs whose android.jar came from an entry's own sdk jars; these are not replaced.
        private val explicitSyntheticSdks = HashSet<String>()

        // Selected device/host variant outputs per entry name.
        private val selected = HashMap<String, SelectedVariants>(entries.size)

        // True when any entry carries variant outputs, resource zips or package data.
        private val fileHasGroundTruth: Boolean = entries.values.any { hasGroundTruthEntry(it) }

        // Normalized dependency names per entry name.
        private val names = HashMap<String, Names>(entries.size * 2)

        // Modules that have a `_public` sibling and depend on it; non-platform callers are pointed
        // at the `_public` module instead.
        private val syspropWithPublic = HashSet<String>()

        /**
         * Normalized dependency names of one entry.
         */
        private class Names(
            val dependencies: List<String>,
            val staticLibs: List<String>,
            val libs: List<String>,
            val plugins: Set<String>,
            val sdkLibs: Set<String> = emptySet(),
        ) {
            // A hash-set copy of libs, so that membership checks in edgeKind do not scan the list.
            val libSet = libs.toHashSet()
        }

        // Either side is null when the entry lists no variant of that family.
        class SelectedVariants(val device: JdepsVariantOutputs?, val host: JdepsVariantOutputs?) {
            /**
             * Device outputs win over host ones, so a module built for both is described by its
             * device variant; primary is null only when both sides are missing.
             */
            val primary: JdepsVariantOutputs? = device ?: host
        }

        init {
            // First pass: fills every per-entry table. The second loop below reads `selected` for
            // each entry, so this loop must finish first.
            for ((name, entry) in entries) {
                val sel = selectVariants(entry.variantOutputs)
                selected[name] = sel

                // putIfAbsent keeps the first entry in map iteration order. When two names
                // normalize to the same string, resolve reaches only that first one through the
                // alias, though each still resolves by its own exact name.
                normalizedKeys.putIfAbsent(NameResolver.normalize(name), name)

                val type = ModuleClassifier.normalizeType(entry.moduleType)
                val staticLibs = entry.staticLibs.map(NameResolver::normalize)
                types[name] = type
                // Static libs are normalized before classification, so the classifier sees the
                // same names that edge building later uses.
                kinds[name] = ModuleClassifier.classify(name, type, entry, staticLibs)
                val dependencies = entry.dependencies.map(NameResolver::normalize)
                names[name] = Names(
                    dependencies = dependencies,
                    staticLibs = staticLibs,
                    libs = entry.libs.map(NameResolver::normalize),
                    plugins = entry.plugins.mapTo(HashSet<String>(), NameResolver::normalize),
                    sdkLibs = (sel.primary?.sdkLibs ?: emptyList()).mapTo(HashSet<String>(), NameResolver::normalize),
                )

                // Example: entries "foo" and "foo_public" both exist and foo's normalized
                // dependencies contain "foo_public", so "foo" is recorded. dependencies() then
                // points non-platform dependants of foo at foo_public.
                val publicName = "${name}_public"
                if (entries.containsKey(publicName) && dependencies.contains(publicName)) {
                    syspropWithPublic.add(name)
                }
            }

            // Register synthetic SDK modules for every `sdk_` reference before any module is
            // built, so that dependency resolution can find them.
            for ((name, entry) in entries) {
                // getValue cannot fail here, because the first loop stored an entry for every
                // name.
                val sel = selected.getValue(name)
                val lists = arrayOf(
                    entry.dependencies,
                    entry.staticLibs,
                    entry.libs,
                    entry.plugins,
                    entry.associates,
                    sel.primary?.sdkLibs ?: emptyList(),
                )
                // Any raw name that merely contains "sdk_" is passed on; addSyntheticSdk then
                // drops names that NameResolver.isSdkAndroid rejects.
                for (list in lists) for (raw in list) {
                    if ("sdk_" in raw) {
                        addSyntheticSdk(NameResolver.normalize(raw), sel)
                    }
                }
            }
        }

        // A variant has jars when any of its three jar lists is non-empty; outputs() uses this to
        // decide whether to keep host outputs next to device ones.
        private fun JdepsVariantOutputs.hasJars(): Boolean =
            implementationJars.isNotEmpty() || localImplementationJars.isNotEmpty() || localHeaderJars.isNotEmpty()

        /** True when the entry has variant outputs, an R package name, resource zips or an application id. */
        private fun hasGroundTruthEntry(entry: JdepsEntry): Boolean =
            entry.variantOutputs.isNotEmpty() || entry.rPackageName != null || entry.resourceZips.isNotEmpty() || entry.applicationId != null

        // The 0/1 rank makes minByOrNull pick "device" over "apex" and "host" over "host_cross".
        // Among equal ranks it keeps the first in list order, and it gives null when nothing
        // matches.
        private fun selectVariants(variants: List<JdepsVariantOutputs>): SelectedVariants {
            val device = variants.filter { it.variantType in DEVICE_VARIANTS }.minByOrNull { if (it.variantType == "device") 0 else 1 }
            val host = variants.filter { it.variantType in HOST_VARIANTS }.minByOrNull { if (it.variantType == "host") 0 else 1 }
            return SelectedVariants(device, host)
        }

        // Meant to run once per Builder, after init has filled all tables.
        fun build(inputs: GraphInputs): SoongModuleGraph {
            val modules = LinkedHashMap<SoongModuleId, SoongModule>(entries.size + 64)
            // Modules are built in parallel; the lookup tables are only read from here on.
            val entriesList = entries.entries.toList()
            // module() only reads the tables filled in init, apart from the concurrent
            // genruleInputs cache, which is what lets entries be converted on several threads.
            val built = entriesList.parallelMap(256) { (name, entry) -> module(name, entry) }
            // Ids come from distinct entry keys, so no entry module overwrites another here.
            for (m in built) modules[m.id] = m
            // addSyntheticSdk never registers a name that has an entry, so synthetic SDKs cannot
            // overwrite entry modules.
            for ((name, sdk) in syntheticSdks) modules[SoongModuleId(name)] = sdk
            return SoongModuleGraph(buildTop, inputs, modules)
        }

        // Returns the name itself when it is an entry or a synthetic SDK, otherwise the entry name
        // registered for it as a normalized name, or null.
        private fun resolve(normalized: String): String? {
            // An exact entry or synthetic name takes precedence over the alias table. Example: if
            // "foo" is an entry, "foo" is returned even when another entry also normalizes to
            // "foo".
            if (normalized in entries || normalized in syntheticSdks) return normalized
            return normalizedKeys[normalized]
        }

        // Kind of an entry; names of `sdk_android_<N>` modules without an entry count as prebuilts.
        private fun kindOf(name: String): ModuleKind? = kinds[name]
            ?: if (NameResolver.isSdkAndroid(name)) ModuleKind.PREBUILT else null

        // Registers a synthetic prebuilt module for an `sdk_android_<N>` name without an entry.
        // An android.jar from the referencing entry's sdk jars wins over one found under the build top.
        private fun addSyntheticSdk(normalized: String, sel: SelectedVariants) {
            // Skips names that are not sdk_android names, names with a real entry, and names
            // already fixed from explicit sdk jars. That last check is what keeps an explicit SDK
            // from being replaced.
            if (!NameResolver.isSdkAndroid(normalized) || normalized in entries || normalized in explicitSyntheticSdks) return
            val sdkJars = sel.primary?.sdkJars?.map { Path.of(it) } ?: emptyList()
            val explicitAndroid = sdkJars.find { NameResolver.matchesSdkAndroidJar(normalized, it) }
            // The explicit case overwrites any module that an earlier entry registered from the
            // build top for the same name.
            if (explicitAndroid != null) {
                syntheticSdks[normalized] = syntheticSdk(normalized, explicitAndroid, listOf(explicitAndroid, NameResolver.CORE_LAMBDA_STUBS_JAR))
                explicitSyntheticSdks.add(normalized)
                return
            }
            // Among build-top lookups, the first registration of a name is kept and later
            // references reuse it.
            if (normalized in syntheticSdks) return
            // When no jar is found under the build top, no module is registered, so resolve finds
            // nothing for the name and edges to it are dropped.
            val androidJar = NameResolver.sdkAndroidJar(normalized, buildTop) ?: return
            syntheticSdks[normalized] = syntheticSdk(normalized, androidJar, listOf(androidJar, NameResolver.CORE_LAMBDA_STUBS_JAR))
        }

        // Builds one entry's module from the tables filled in init; it writes no Builder state
        // except through transformInputs.
        private fun module(name: String, entry: JdepsEntry): SoongModule {
            val id = SoongModuleId(name)
            val type = types.getValue(name)
            val kind = kinds.getValue(name)
            val n = names.getValue(name)
            val sel = selected.getValue(name)
            val primary = sel.primary
            // Platform status comes from the normalized dependency names and decides whether
            // `_public` redirects apply in dependencies().
            val isPlatform = NameResolver.isPlatform(n.dependencies)

            val jvmSources = entry.srcs.filter(String::isJvmSource)
            // Converter modules never count as compiling Kotlin. Otherwise any local
            // implementation jar whose path remainder starts with "kotlin/" or
            // "repackaged-jarjar/kotlinc/" marks the module.
            val compilesKotlin = kind != ModuleKind.CONVERTER &&
                (primary?.localImplementationJars ?: emptyList()).any { jar ->
                    val rest = ArtifactClassifier.parse(jar)?.rest
                    rest != null && (rest.startsWith("kotlin/") || rest.startsWith("repackaged-jarjar/kotlinc/"))
                }
            val hasKotlin = compilesKotlin || jvmSources.any { it.endsWith(".kt") }

            // Outputs are built before sources because sources() needs their host-only flag.
            val outputs = outputs(name, entry, sel)
            val sourceSet = sources(entry, jvmSources, outputs.isHostOnly)
            val dependencies = dependencies(name, type, n, isPlatform, hasKotlin)

            val androidType = ModuleClassifier.androidProjectType(type, entry)
            // No override is searched for when the module has neither JVM sources nor local
            // implementation jars.
            val headerJarOverride = when {
                jvmSources.isEmpty() && outputs.localImplementationJars.isEmpty() -> null
                else -> headerJarOverride(id, outputs)
            }
            // Exported static libs that do not resolve are dropped without notice.
            val exportedStaticLibs: List<SoongModuleId> =
                entry.exportedStaticLibs
                    .mapNotNull { resolve(NameResolver.normalize(it)) }
                    .map { SoongModuleId(it) }
            // The static-lib list passed here is the static-lib edges sorted by their position in
            // the entry's static libs. Static libs that do not resolve are passed separately as
            // raw names, and empty package, application and R package names become null.
            return SoongModule(
                id,
                entry.paths.map { Path.of(it) },
                type,
                kind,
                ModuleClassifier.isTest(type),
                false,
                sourceSet,
                outputs,
                dependencies,
                dependencies.filter { it.staticLibIndex != null }.sortedBy { it.staticLibIndex }.map { it.target },
                entry.jarjarRules.map { Path.of(it) },
                n.plugins.mapNotNull { resolve(it) }.distinct().map { SoongModuleId(it) },
                entry.associates.mapNotNull { resolve(NameResolver.normalize(it)) }.distinct().map { SoongModuleId(it) },
                entry.kotlincFlags,
                entry.javacFlags,
                n.staticLibs.filter { resolve(it) == null }.distinct(),
                headerJarOverride,
                entry.packageName?.takeIf { it.isNotEmpty() },
                entry.applicationId?.takeIf { it.isNotEmpty() },
                entry.rPackageName?.takeIf { it.isNotEmpty() },
                entry.aconfig?.let { AconfigInfo(it.srcs.map(Path::of), it.mode, it.packageName, it.container) },
                entry.aidl?.let { AidlInfo(it.srcs.map(Path::of), it.stability, it.unstable) },
                exportedStaticLibs,
                ModuleClassifier.exportsStaticLibs(entry, headerJarOverride != null),
                primary?.minSdkVersion?.takeIf { it.isNotEmpty() },
                primary?.targetSdkVersion?.takeIf { it.isNotEmpty() },
                ModuleClassifier.isAndroid(type, entry),
                when (androidType) {
                    "APP" -> AndroidProjectType.APP
                    "LIBRARY" -> AndroidProjectType.LIBRARY
                    else -> null
                },
                hasKotlin,
                primary?.kotlinPlugins?.map { Path.of(it) } ?: emptyList(),
                ModuleClassifier.usesCompose(primary),
                fileHasGroundTruth,
            )
        }

        /**
         * The first other module that produced one of this module's class jars and also lists
         * that jar among its own jars, or null.
         */
        private fun headerJarOverride(id: SoongModuleId, outputs: Outputs): SoongModuleId? {
            // Class jars come from a HashMap, so when several jars qualify, which one counts as
            // first follows map iteration order.
            for (jar in outputs.classJars.values) {
                val producer = jar.producer ?: continue
                val resolved = resolve(producer.value) ?: continue
                if (resolved == id.value) continue
                // The producer counts only if its own entry lists exactly the same path string
                // among its jars.
                if (entries[resolved]?.jars?.contains(jar.path.toString()) == true) return SoongModuleId(resolved)
            }
            return null
        }

        // Edges follow the order dependencies, static libs, libs, sdk libs; static-lib edges carry
        // their index in the entry's static libs.
        private fun dependencies(name: String, type: String, n: Names, isPlatform: Boolean, hasKotlin: Boolean): List<Dependency> {
            // staticList keeps its order for index lookups, while staticSet serves the edge-kind
            // check.
            val staticList = n.staticLibs
            val staticSet = staticList.toSet()
            val seen = HashSet<String>()
            val pending = ArrayList<Pair<String, Dependency>>()
            // sdkLibs is a set, so its edges come last, in set iteration order.
            for (list in arrayOf(n.dependencies, staticList, n.libs, n.sdkLibs)) for (raw in list) {
                val resolvedTarget = resolve(raw)
                // Unresolved names, already linked targets and self references are skipped, so the
                // first list that names a target decides its edge.
                if (resolvedTarget == null || resolvedTarget in seen || resolvedTarget == name) continue
                val rawKind = kindOf(resolvedTarget)
                val kind = NameResolver.edgeKind(type, raw, rawKind, n.plugins, staticSet, n.libSet, n.sdkLibs)
                // Example: a non-platform module depends on "foo" and foo is in syspropWithPublic,
                // so the target becomes the resolved "foo_public", or the plain string
                // "foo_public" if it does not resolve.
                val target = if (!isPlatform && resolvedTarget in syspropWithPublic) {
                    resolve("${raw}_public") ?: "${resolvedTarget}_public"
                } else resolvedTarget
                // A module never depends on itself or on its own `_public` sibling.
                if (target == name || target == "${name}_public") continue
                if (target in seen) continue
                // Both the resolved and the redirected names are marked, so a later reference to
                // either one adds no second edge.
                seen.add(resolvedTarget)
                seen.add(target)
                // The index comes from the raw name, so an edge found first in the dependencies
                // list still carries its static-lib position. Example: staticList ["a", "b"] gives
                // raw "b" index 1, and a name not in the list gets null.
                val index = staticList.indexOf(raw).takeIf { it >= 0 }
                pending.add(raw to Dependency(SoongModuleId(target), kind, index))
            }
            // Without Kotlin, core-lambda-stubs is dropped when a system modules dependency is present.
            val dropLambdaStubs = !hasKotlin && pending.any { kindOf(it.second.target.value) == ModuleKind.SYSTEM_MODULES }
            // The drop matches on the raw name "core-lambda-stubs", not on the resolved target.
            return pending.filterNot { dropLambdaStubs && it.first == "core-lambda-stubs" }.map { it.second }
        }

        // Collects one entry's artifacts: class jars and R jars per variant, imported jars and
        // aars, header jars per variant, and host outputs.
        private fun outputs(name: String, entry: JdepsEntry, sel: SelectedVariants): Outputs {
            val classJars = HashMap<Variant, Artifact>()
            val rJars = HashMap<Variant, Artifact>()
            val jars = LinkedHashSet(entry.importedJars)
            val aars = LinkedHashSet(entry.importedAars)
            val allJars = ArrayList<Artifact>()
            // Keeps one class jar per variant. A kind earlier in CLASS_JAR_PRIORITY replaces the
            // current jar, and an equal index keeps the jar offered first.
            fun offerClassJar(a: Artifact) {
                val v = a.variant ?: Variant.NONE
                val cur = classJars[v]
                val priority = Outputs.CLASS_JAR_PRIORITY
                if (cur == null || priority.indexOf(a.kind) < priority.indexOf(cur.kind)) classJars[v] = a
            }
            for (p in entry.jars) {
                val parsed = ArtifactClassifier.parse(p)
                // Paths the classifier cannot parse are sorted here: ".aar" files go to aars,
                // other paths outside the out dir go to plain jars, and out-dir paths are dropped.
                if (parsed == null) {
                    if (p.endsWith(".aar")) aars.add(p)
                    else if (!p.isInOutDir()) jars.add(p)
                    continue
                }
                val a = Artifact(Path.of(p), ArtifactClassifier.jarKind(parsed.rest), SoongModuleId(parsed.producer), parsed.variant)
                allJars.add(a)
                when (a.kind) {
                    // The first R jar found for each variant is kept and later ones are ignored.
                    ArtifactKind.R_JAR -> rJars.putIfAbsent(a.variant ?: Variant.NONE, a)
                    in Outputs.CLASS_JAR_PRIORITY -> offerClassJar(a)
                    else -> {}
                }
            }
            // Jars listed as sources are genrule outputs and are offered as class jars.
            for (s in entry.srcs) {
                // Only ".jar" sources that the classifier can parse get offered, each as a
                // GENRULE_JAR.
                if (!s.endsWith(".jar")) continue
                val p = ArtifactClassifier.parse(s) ?: continue
                offerClassJar(Artifact(Path.of(s), ArtifactKind.GENRULE_JAR, SoongModuleId(p.producer), p.variant))
            }

            val normalizedName = NameResolver.normalize(name)
            // Busybox R.jar files are left out of the local implementation jars here, and out of
            // the header jars below.
            val implement = (sel.primary?.localImplementationJars ?: emptyList()).filterNot { it.endsWith("/busybox/R.jar") }.map { Path.of(it) }
            // Null when the entry lists no variant outputs.
            val hasDeviceVariant: Boolean? =
                if (entry.variantOutputs.isNotEmpty()) entry.variantOutputs.any { it.variantType in DEVICE_VARIANTS } else null
            // With variant outputs, the module is host-only when none of them is device or apex.
            // Without variant outputs, it is host-only when class jars exist and all of their
            // variants are host. Example: an entry listing only a "host" variant gives false, then
            // true.
            val isHostOnly = hasDeviceVariant?.not() ?: (classJars.isNotEmpty() && classJars.keys.all { it.isHost })
            val compiledHeaders = HashMap<Variant, MutableList<Artifact>>()
            for (jar in (sel.primary?.localHeaderJars ?: emptyList())) {
                if (jar.endsWith("/busybox/R.jar")) continue
                val parsed = ArtifactClassifier.parse(jar)
                // Header jars whose path carries no variant are filed under HOST for host-only
                // modules and under NONE otherwise.
                val variant = parsed?.variant ?: if (isHostOnly) Variant.HOST else Variant.NONE
                val artifact = if (parsed != null) {
                    Artifact(Path.of(jar), ArtifactClassifier.jarKind(parsed.rest), SoongModuleId(parsed.producer), variant)
                } else {
                    Artifact(Path.of(jar), ArtifactKind.HEADER_JAR, SoongModuleId(normalizedName), variant)
                }
                compiledHeaders.computeIfAbsent(variant) { mutableListOf() }.add(artifact)
            }
            // Host outputs are kept alongside the device ones only when the host variant has jars.
            val host = if (sel.device != null && sel.host?.hasJars() == true) sel.host else null
            if (host != null) {
                for (jar in host.localHeaderJars) {
                    if (jar.endsWith("/busybox/R.jar")) continue
                    val parsed = ArtifactClassifier.parse(jar)
                    // Host header jars default to HOST and share compiledHeaders with the primary
                    // ones, so one variant key can hold jars from both.
                    val variant = parsed?.variant ?: Variant.HOST
                    val artifact = if (parsed != null) {
                        Artifact(Path.of(jar), ArtifactClassifier.jarKind(parsed.rest), SoongModuleId(parsed.producer), variant)
                    } else {
                        Artifact(Path.of(jar), ArtifactKind.HEADER_JAR, SoongModuleId(normalizedName), variant)
                    }
                    compiledHeaders.computeIfAbsent(variant) { mutableListOf() }.add(artifact)
                }
            }
            // The same host header jars are parsed again here into a separate list, with the same
            // HOST default.
            val hostOutputs = host?.let {
                VariantOutputs(
                    it.implementationJars.map(Path::of),
                    it.localImplementationJars.filterNot { j -> j.endsWith("/busybox/R.jar") }.map(Path::of),
                    it.localHeaderJars.filterNot { j -> j.endsWith("/busybox/R.jar") }.map { jar ->
                        val parsed = ArtifactClassifier.parse(jar)
                        val v = parsed?.variant ?: Variant.HOST
                        if (parsed != null)
                            Artifact(Path.of(jar), ArtifactClassifier.jarKind(parsed.rest), SoongModuleId(parsed.producer), v)
                        else
                            Artifact(Path.of(jar), ArtifactKind.HEADER_JAR, SoongModuleId(normalizedName), v)
                    },
                )
            }
            // The sdk jars and implementation jars here come from the primary variant only; the
            // host side lives in hostOutputs.
            return Outputs(
                classJars,
                rJars,
                jars.map(Path::of),
                aars.map(Path::of),
                sel.primary?.implementationJars?.map(Path::of) ?: emptyList(),
                implement,
                compiledHeaders,
                sel.primary?.sdkJars?.map(Path::of) ?: emptyList(),
                hostOutputs,
                allJars,
                hasDeviceVariant,
            )
        }

        // Splits JVM sources into plain files and generated ones, and resolves source jars,
        // replacing genrule source jars with their inputs when those are known.
        private fun sources(entry: JdepsEntry, jvmSources: List<String>, isHostOnly: Boolean): SourceSet {
            // Out-dir JVM sources are treated as generated, and each of them is deduped across
            // variants.
            val generated = dedupeVariants(jvmSources.filter(String::isInOutDir), isHostOnly) { _, _ -> ArtifactKind.GENERATED_SOURCE }
            // The source-jar kind is chosen from the path remainder plus the producer's kind and
            // type; paths that cannot be parsed become OTHER.
            val srcJars = dedupeVariants(entry.srcJars, isHostOnly) { _, p -> p?.let { ArtifactClassifier.srcJarKind(it.rest, kindOf(it.producer), types[it.producer]) } ?: ArtifactKind.OTHER }
            val files = LinkedHashSet<String>(jvmSources.filterNot(String::isInOutDir))
            val convertedSrcJars = ArrayList<Artifact>()
            // Genrule source jars with known source inputs are replaced by those inputs.
            for (a in srcJars) {
                // Only a GENRULE_SRCJAR with non-empty inputs is replaced; the LinkedHashSet drops
                // inputs that already appear as files.
                val inputs = a.producer?.let { transformInputs(it.value, entry.paths) }.orEmpty()
                if (a.kind == ArtifactKind.GENRULE_SRCJAR && inputs.isNotEmpty()) files.addAll(inputs) else convertedSrcJars.add(a)
            }
            return SourceSet(
                files.map(Path::of),
                generated,
                convertedSrcJars,
                entry.resourceDirs.map(Path::of),
                entry.resourceZips.map(Path::of),
                entry.assetDirs.map(Path::of),
                entry.javaResourceDirs.map(Path::of),
                entry.manifest?.takeIf { it.isNotEmpty() }?.let { Path.of(it) },
            )
        }

        // Groups paths that differ only in their variant and keeps the preferred variant of each group.
        private fun dedupeVariants(
            paths: List<String>,
            isHostOnly: Boolean,
            kind: (String, ArtifactClassifier.OutputPath?) -> ArtifactKind,
        ): List<Artifact> {
            // A parseable path groups by its (producer, remainder) pair, and any other path groups
            // by its raw string, which is why the key type is Any. Example: the same producer and
            // remainder under two variants form one group.
            val groups = LinkedHashMap<Any, MutableList<Pair<String, ArtifactClassifier.OutputPath?>>>()
            for (p in paths) {
                val o = ArtifactClassifier.parse(p)
                groups.getOrPut(o?.let { it.producer to it.rest } ?: p) { mutableListOf() } += p to o
            }
            return groups.values.map { candidates ->
                val pick = when {
                    candidates.size == 1 -> candidates.single()
                    else -> {
                        // Variant.preferred picks among the candidates' variants using the
                        // host-only flag, and the first candidate carrying that variant is kept.
                        val best = Variant.preferred(candidates.map { it.second?.variant ?: Variant.NONE }, isHostOnly)
                        candidates.first { (it.second?.variant ?: Variant.NONE) == best }
                    }
                }
                Artifact(Path.of(pick.first), kind(pick.first, pick.second), pick.second?.producer?.let { SoongModuleId(it) }, pick.second?.variant)
            }
        }

        // Source inputs of a genrule, kept only where they lie under the genrule's own paths or the
        // listing module's paths. The transitive inputs per genrule are memoized in [genruleInputs].
        private fun transformInputs(genrule: String, listerPaths: List<String>): List<String> {
            // A genrule name that does not resolve is used as given; collectInputs then returns
            // nothing for it.
            val target = resolve(NameResolver.normalize(genrule)) ?: genrule
            // Kotlin's getOrPut on a concurrent map never replaces a stored value, though two
            // threads may both compute the inputs for the same genrule.
            val all = genruleInputs.getOrPut(target) { collectInputs(target, HashSet()) }
            if (all.isEmpty()) return all
            // Paths are normalized before the under-check, and an input is kept if it lies under
            // any allowed path.
            return (entries[target]?.paths.orEmpty() + listerPaths).map { Path.of(it).normalize() }.let { allowed ->
                all.filter { s -> val p = Path.of(s); allowed.any { p.isUnder(it) } }
            }
        }

        // Walks dependencies depth first. The seen set stops cycles, and only genrules and
        // filegroups contribute, so a walk through any other module type ends there. Example:
        // genrule G depends on filegroup F with srcs "a.java" and an out-dir "x.java", which
        // yields ["a.java"].
        private fun collectInputs(name: String, seen: MutableSet<String>): List<String> {
            val target = resolve(NameResolver.normalize(name)) ?: return emptyList()
            if (!seen.add(target)) return emptyList()
            val entry = entries[target] ?: return emptyList()
            val type = types.getValue(target)
            if (!ModuleClassifier.isGenrule(type, entry) && !type.endsWith("filegroup")) return emptyList()
            val result = LinkedHashSet<String>()
            // Filegroups contribute their own non-generated JVM sources, and both genrules and
            // filegroups recurse into their dependencies.
            if (type.endsWith("filegroup")) entry.srcs.forEach { if (!it.isInOutDir() && it.isJvmSource()) result.add(it) }
            entry.dependencies.forEach { result.addAll(collectInputs(it, seen)) }
            return result.toList()
        }

        // A synthetic SDK module's path is the directory holding its android.jar. It has an empty
        // type, the PREBUILT kind, no sources and no edges, and its only outputs are the imported
        // jars given by addSyntheticSdk.
        private fun syntheticSdk(name: String, androidJar: Path, importedJars: List<Path>) = SoongModule(
            SoongModuleId(name),
            listOfNotNull(androidJar.parent),
            "",
            ModuleKind.PREBUILT,
            false,
            true,
            SourceSet(),
            Outputs(importedJars = importedJars),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }
}
