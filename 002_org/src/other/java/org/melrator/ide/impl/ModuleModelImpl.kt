/*
 * Builds the IDE model of one module from its config, a plugin manager and an optional lockfile,
 * computing the plugin and dependency lists once while the object is constructed. For plugins,
 * each plugin returned for the module's platform and type contributes source sets, source folders
 * (feature-plugin folders included) and build targets, all taken from the capability type that
 * matches the module type. For dependencies, a resolved.deps lockfile under the module path is
 * read directly when present; otherwise the dependencies declared in the YAML config are added one
 * at a time. Problems such as unloadable feature plugins, undefined feature source sets or an
 * unreadable lockfile are reported to resultBuilder instead of being thrown, so construction still
 * finishes.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata
import com.android.tools.lightbuild.internal.api.plugin.Target
import com.android.tools.lightbuild.internal.api.util.LumePaths
import org.melrator.cli.api.DependencyDef
import org.melrator.cli.api.DependencyRef
import org.melrator.cli.api.LockCompileFlag
import org.melrator.cli.api.LockRuntimeFlag
import org.melrator.cli.api.ModuleLock
import org.melrator.cli.api.YamlParser
import org.melrator.cli.api.dsl.ModuleConfig
import org.melrator.cli.api.getPrimaryArtifact
import org.melrator.core.plugin.PluginManager
import org.melrator.ide.api.DependencyModel
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.PluginModel
import org.melrator.ide.api.ScopedDependenciesModel
import org.melrator.ide.api.model.schema.DependencyInfo
import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.Logger

/**
 * resultBuilder collects the errors found while the model is built, and pluginManager supplies
 * both platform plugin and feature plugin metadata; both are used by the property initializers
 * below.
 */
class ModuleModelImpl(
    override val modulePath: Path,
    override val name: String,
    override val moduleConfig: ModuleConfig,
    override val rawConfig: Map<String, Any?>,
    val resultBuilder: ModuleParsingResultBuilder,
    val pluginManager: PluginManager
) : ModuleModel {

    /**
     * Declared before plugins and dependencies on purpose: property initializers run in
     * declaration order, and calculatePlugins logs through this logger, so moving it below them
     * would leave it unset when first used.
     */
    private val logger = Logger.getLogger(ModuleModelImpl::class.java.name)

    /**
     * Computed once, during construction; later changes to moduleConfig or the plugin manager are
     * not reflected.
     */
    override val plugins: List<PluginModel> = calculatePlugins()

    /**
     * Initialized after plugins, but independent of it; it depends only on modulePath,
     * moduleConfig, rawConfig and resultBuilder.
     */
    override val dependencies: List<ScopedDependenciesModel> = calculateDependencies()

    override fun toString() = "Module $name, platform(${moduleConfig.platform}), type(${moduleConfig.type})"

    /**
     * Feature plugins are loaded first because every plugin model carries the same feature list
     * and parseSources needs them to add cross-platform folders; a null test name keeps the 'main'
     * target under its own name.
     */
    private fun calculatePlugins(): List<PluginModel> {
        val featurePlugins = loadFeaturePlugins()
        val allPlugins = mutableListOf<PluginModel>()
        addPlatformPlugins(
            moduleConfig.platform,
            moduleConfig.type,
            null,
            featurePlugins,
            allPlugins
        )
        // Each applied plugin is logged as platform:type, using the empty-string defaults when the
        // module has no platform or type.
        logger.log(
            Level.FINE,
            "Module $modulePath : applied plugin ${
                allPlugins.joinToString(transform = { it.platform + ":" + it.type })
            }"
        )

        if (featurePlugins.isNotEmpty()) {
            logger.log(
                Level.FINE,
                "Module $modulePath : applied feature plugin : " +
                        featurePlugins.joinToString(transform = FeatureMetadata::id)
            )
        }
        return allPlugins
    }

    /**
     * Adds one PluginModel for every plugin the manager returns for this platform and type, even
     * when no capability matches; in that case the model has no targets and no source sets.
     */
    private fun addPlatformPlugins(
        platform: String?,
        type: String?,
        testName: String?,
        featurePlugins: List<FeatureMetadata>,
        allPlugins: MutableList<PluginModel>
    ) {
        for (meta in pluginManager.getPluginsFor(platform, type)) {
            // capabilities.types is searched for the first entry that holds a key equal to the
            // module type, and that key's value is used; when no entry has it, capabilityType is
            // null.
            val capabilityType = meta.capabilities.types
                .find { it.containsKey(type) }?.get(type)
            // parseSourceSets appends to this list as a side effect, so it must exist before the
            // call and is then handed to the plugin model.
            val targets = mutableListOf<TargetModelImpl>()
            val sourceSets = parseSourceSets(
                meta,
                capabilityType,
                platform,
                testName,
                featurePlugins,
                targets
            )

            // Null platform and type are stored as empty strings, and every plugin model gets one
            // FeaturePluginModelImpl per loaded feature plugin, in the order they were loaded.
            allPlugins.add(
                PluginModelImpl(
                    platform ?: "",
                    type ?: "",
                    meta.id,
                    targets,
                    sourceSets,
                    featurePlugins.map { FeaturePluginModelImpl(it.id) }
                )
            )
        }
    }

    /**
     * Turns each target of the capability type into one source set, and as a side effect appends
     * that target's TargetModelImpls to targetModels; it returns an empty list when capabilityType
     * or its targets are null. Example: testName "test" with targets main and extra gives source
     * sets "test" and "extra".
     */
    internal fun parseSourceSets(
        meta: PluginMetadata,
        capabilityType: CapabilityType?,
        platform: String?,
        testName: String?,
        featurePlugins: List<FeatureMetadata>,
        targetModels: MutableList<TargetModelImpl>
    ) = capabilityType?.targets?.map { (targetName, targetDef) ->

        // the 'main' target takes the test name when one is given
        val sourceSetName = if (testName != null && targetName == "main") testName else targetName

        // One scope model per dependency name declared on the target; exported is false when the
        // properties or their exported flag are null.
        val dependencies = targetDef.dependencies.map { (depName, depProps) ->
            DependencyScopeModelImpl(
                depName, depProps?.exported ?: false,
                getLockFileScopeName(targetDef, sourceSetName, depName)
            )
        }

        // Sources are looked up by the original targetName, not the renamed sourceSetName, because
        // parseSources indexes capabilityType.targets by target name.
        val sources = parseSources(meta, platform, targetName, capabilityType, featurePlugins)
        // Targets are tied to sourceSetName, so under a test name the 'main' targets point at the
        // test source set.
        parseTargetsForTargetDef(targetName, targetDef, sourceSetName, targetModels)
        SourceSetModelImpl(
            sourceSetName,
            sources,
            dependencies
        )
    } ?: emptyList()

    /**
     * The lockfile scope name is the source set name as passed in, so a 'main' target renamed to a
     * test name reports that test name as its scope.
     */
    internal fun getLockFileScopeName(target: Target, sourceSetName: String, depName: String) = sourceSetName

    /**
     * For each source set of the target, it adds the plugin's source folders registered under that
     * source set's type, then any feature-plugin folders whose addToPlatformSourceSet lists
     * "platform.type" for that source set. Folders are appended in that order, and duplicates are
     * not removed.
     */
    internal fun parseSources(
        meta: PluginMetadata,
        platform: String?,
        targetName: String?,
        capabilityType: CapabilityType?,
        featurePlugins: List<FeatureMetadata>
    ): List<SourceModelImpl> {
        return mutableListOf<SourceModelImpl>().apply {

            // This return leaves parseSources itself, not just the apply block, so an unknown
            // target yields an empty list and the partly built list is discarded.
            val targetDef =
                capabilityType?.targets?.get(targetName) ?: return emptyList()

            // add source sets
            targetDef.sourceSets.forEach { (sourceSetName, sourceSet) ->
                sourceSet.type?.let { typeId ->
                    logger.log(Level.FINE, "Adding $platform.$sourceSetName source set to module")
                    // A type id absent from meta.sourceSetTypes adds nothing and reports no error.
                    meta.sourceSetTypes[typeId]?.forEach { ssType ->
                        add(SourceModelImpl(ssType.name, ssType.description))
                    }
                }

                // add cross-platform features folders
                // example : if platform is 'android' and the source set type is 'main'
                // and a plugin defines a cross platform feature folder :
                // "addToPlatformSourceSet: ['android.main']" then add the source folder
                featurePlugins.forEach { featurePluginMetadata ->
                    featurePluginMetadata.capabilities.types["default"]?.sources?.let { featurePluginSources ->
                        if (featurePluginSources.addToPlatformSourceSet.contains("$platform.${sourceSet.type}")) {
                            // The folder definitions come from the feature plugin's own
                            // sourceSetTypes, keyed by the sourceSetName its "default" capability
                            // declares.
                            val sourceSetToAdd = featurePluginMetadata.sourceSetTypes[
                                featurePluginSources.sourceSetName
                            ]
                            // The error is added once per matching source set, so several source
                            // sets with the same type repeat it.
                            if (sourceSetToAdd == null) {
                                resultBuilder.addError(
                                    "Error: " +
                                            "$modulePath applies feature plugin ${featurePluginMetadata.id}, but " +
                                            "its ${featurePluginSources.sourceSetName} is not defined in " +
                                            "the Plugin definition, only " +
                                            "${featurePluginMetadata.sourceSetTypes.keys.joinToString(",")} " +
                                            "are"
                                )
                            } else {
                                // Every definition registered under that name becomes one source
                                // folder on the current platform source set.
                                sourceSetToAdd.forEach { sourceSetDef ->
                                    logger.log(
                                        Level.FINE,
                                        "Adding ${sourceSetDef.name} source folder " +
                                                "to $platform.$sourceSetName"
                                    )
                                    add(SourceModelImpl(sourceSetDef.name, sourceSetDef.description))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When the target declares both outputs and packaging, it adds one target per output and
     * packaging pair; otherwise it adds a single target with no output file and no intermediates.
     * Example: outputs o1, o2 and packaging p1, p2 on target main give four targets, one of them
     * with an id ending in main/p1/o1.
     */
    internal fun parseTargetsForTargetDef(
        targetName: String,
        targetDef: Target,
        sourceSetName: String,
        targetModels: MutableList<TargetModelImpl>
    ) {
        // Every target built here applies to exactly one source set, the one being parsed.
        val applicableSourceSets = listOf(sourceSetName)

        if (targetDef.outputs.isNotEmpty() && targetDef.packaging.isNotEmpty()) {
            targetDef.outputs.forEach { (outputName, output) ->
                targetDef.packaging.keys.forEach { packagingName ->

                    val targetPath = "$targetName/$packagingName/$outputName"
                    // The output file path is the one LumePaths builds from the target's
                    // outputLocation, the output and packaging names, the module name made
                    // artifact-safe, and the extension (empty when unset). It is then resolved
                    // against modulePath.
                    val outputFilePath = modulePath.resolve(
                        LumePaths.getOutputFilePath(
                            targetDef.outputLocation,
                            outputName, packagingName,
                            LumePaths.getSafeArtifactName(name), output.extensionName ?: ""
                        )
                    )

                    // Parse the target's intermediates with resolved paths
                    val intermediates = if (targetDef.intermediates.isNotEmpty()) {
                        // Intermediate locations use the same LumePaths formula with this pair's
                        // output and packaging names, so each target gets its own resolved
                        // intermediate paths.
                        targetDef.intermediates.map { (intermediateLabel, intermediate) ->
                            // Resolve intermediate locations to actual paths
                            val intermediateLocations = intermediate.locations.map { location ->
                                val intermediatePath = LumePaths.getOutputFilePath(
                                    location,
                                    outputName, packagingName,
                                    LumePaths.getSafeArtifactName(name), output.extensionName ?: ""
                                )
                                modulePath.resolve(intermediatePath)
                            }

                            IntermediateModelImpl(intermediateLabel, intermediateLocations)
                        }
                    } else {
                        emptyList()
                    }

                    // The id joins modulePath and targetPath as text with '/', while the output
                    // file path uses Path.resolve.
                    targetModels.add(
                        TargetModelImpl(
                            "$modulePath/$targetPath",
                            outputFilePath , targetName,
                            applicableSourceSets, intermediates
                        )
                    )
                }
            }
        } else {
            // Without both outputs and packaging, the target id is just the module path plus the
            // target name.
            targetModels.add(
                TargetModelImpl(
                    "$modulePath/$targetName",
                    null, targetName,
                    applicableSourceSets, emptyList()
                )
            )
        }
    }

    /**
     * Returns one ScopedDependenciesModel per scope that received at least one entry; within a
     * scope, entries are keyed by dependency id. The lockfile path and the YAML fallback are
     * exclusive: a lockfile that exists but fails to parse also leads to the fallback, because
     * loadModuleLock returns null.
     */
    private fun calculateDependencies(): List<ScopedDependenciesModel> {
        // Load lockfile for complete dependency graph (compile + runtime)
        val moduleLock = loadModuleLock()

        /**
         * Map<scope, Map<moduleId, dependency>>
         */
        val allScopedDependencies = mutableMapOf<String, MutableMap<String, DependencyModel>>()

        // Build lookup map for lockfile dependencies
        val lockLookupAll = moduleLock?.dependencies?.associateBy { it.id } ?: emptyMap()

        // In the lockfile path each ref is assigned directly, so a later ref with the same key in
        // the same scope replaces the earlier one. A ref with neither id nor module is skipped.
        if (moduleLock != null) {
            // Single pass through all lockfile source sets
            moduleLock.sourceSets.forEach { (scopeName, dependencies) ->
                dependencies.forEach { ref ->
                    val id = ref.id ?: ref.module ?: return@forEach
                    // A definition is looked up only through the ref's id; a ref that only has a
                    // module name has no definition.
                    val def = ref.id?.let { lockLookupAll[it] }

                    // Determine effective scope from lockfile annotations
                    val effectiveScope =
                        if (ref.compileFlag == LockCompileFlag.OFF && ref.runtimeFlag == LockRuntimeFlag.PUBLIC) {
                            // RUNTIME only when compile is OFF and runtime is PUBLIC; any other
                            // flag combination, including missing flags, counts as COMPILE.
                            DependencyInfo.Scope.RUNTIME
                        } else {
                            DependencyInfo.Scope.COMPILE
                        }

                    // Module references are checked first and carry no version or artifact data;
                    // their key is the name normalized by LumePaths, not the raw id.
                    if (ref.module != null) {
                        // Local module reference
                        val normalizedId = LumePaths.normalizeModuleName(id)
                        allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[normalizedId] =
                            DependencyModelImpl(
                                name = normalizedId,
                                requestedVersion = null,
                                version = null,
                                downloadUrl = null,
                                sha256sum = null,
                                cachePath = null,
                                scope = effectiveScope,
                                exported = ref.compileFlag == LockCompileFlag.PUBLIC
                            )
                    } else if (def != null) {
                        // External artifact - include resolved artifact info
                        val primaryArtifact = def.getPrimaryArtifact()
                        // External entries are keyed by the raw lock id. A non-module ref whose id
                        // has no definition in the lockfile's dependency list is dropped.
                        allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[id] =
                            DependencyModelImpl(
                                name = id,
                                requestedVersion = def.requestedVersion,
                                version = def.resolvedVersion,
                                downloadUrl = primaryArtifact?.url,
                                sha256sum = primaryArtifact?.sha256,
                                cachePath = primaryArtifact?.cachePath,
                                extracted = primaryArtifact?.extracted,
                                scope = effectiveScope,
                                exported = ref.compileFlag == LockCompileFlag.PUBLIC
                            )
                    }
                }
            }
        } else {
            // Fallback when no lockfile exists
            val allDeps = YamlParser.extractAllDependencies(moduleConfig, rawConfig)

            // Here the lockfile is absent, so every lookup map passed on is empty: each ref and
            // def found is null and each declared dependency becomes a bare entry with its YAML
            // scope and exported flag. Example: "g:a:1.0" in scope main gets no version or URL;
            // the resolveAndAddDependency call then finds it already present and adds nothing.
            allDeps.forEach { (scopeName, deps) ->
                deps.forEach { rawDep ->
                    addDependency(
                        scopeName,
                        rawDep,
                        emptyMap(),
                        lockLookupAll,
                        emptyMap(),
                        allScopedDependencies
                    )
                }
            }
        }

        // Convert map to list format
        return allScopedDependencies.map { (name, deps) ->
            ScopedDependenciesModelImpl(name, deps.values.toList())
        }
    }

    /**
     * Adds one declared dependency to allScopedDependencies, matching it against lockfile lookups
     * by scope, by id and by group:artifact. Entries already in the scope are never overwritten.
     */
    private fun addDependency(
        scopeName: String,
        rawDep: YamlParser.RawDependency,
        lockLookupByScope: Map<String, Map<String, DependencyRef>>,
        lockLookupAll: Map<String, DependencyDef>,
        unversionedLookup: Map<String, DependencyDef>,
        allScopedDependencies: MutableMap<String, MutableMap<String, DependencyModel>>
    ) {
        val depString = rawDep.id

        // Check if it's a local module reference
        val isModule = LumePaths.isModuleReference(depString)

        // Try to find in lockfile first
        val ref = if (isModule) {
            // Module references must match a key in that scope exactly.
            lockLookupByScope[scopeName]?.get(depString)
        } else {
            // The group:artifact key is built from the first two colon-separated parts; an exact
            // key match is tried first, then the first key that starts with "group:artifact:".
            // Example: "g:a:1.0" looks up "g:a" and then any key like "g:a:2.0".
            val parts = depString.split(":")
            val groupArtifact = if (parts.size >= 2) "${parts[0]}:${parts[1]}" else depString
            // First try exact match for group:artifact
            lockLookupByScope[scopeName]?.get(groupArtifact)
            // If not found but depString has version, try to find matching entry
                ?: lockLookupByScope[scopeName]?.entries?.firstOrNull { entry ->
                    // Look for keys that start with group:artifact:
                    entry.key.startsWith("$groupArtifact:")
                }?.value
        }

        // A module already present in the scope keeps its entry; otherwise the lockfile flags
        // decide the scope if a ref was found, and the YAML compile and runtime flags decide it if
        // not.
        if (isModule) {
            // Local module - check if already added from lockfile
            if (allScopedDependencies[scopeName]?.containsKey(depString) != true) {
                // Not in lockfile - determine scope from annotations
                val effectiveScope = if (ref != null) {
                    // From lockfile
                    if (ref.compileFlag == LockCompileFlag.OFF && ref.runtimeFlag == LockRuntimeFlag.PUBLIC) {
                        DependencyInfo.Scope.RUNTIME
                    } else {
                        DependencyInfo.Scope.COMPILE
                    }
                } else {
                    // Not in lockfile - determine from YAML annotations
                    if (!rawDep.compile && rawDep.runtime) {
                        DependencyInfo.Scope.RUNTIME
                    } else {
                        DependencyInfo.Scope.COMPILE
                    }
                }

                allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[depString] =
                    DependencyModelImpl(
                        name = depString,
                        requestedVersion = null,
                        version = null,
                        downloadUrl = null,
                        sha256sum = null,
                        cachePath = null,
                        scope = effectiveScope,
                        exported = ref?.compileFlag == LockCompileFlag.PUBLIC || rawDep.exported
                    )
            }
        } else {
            // Recomputes the same group:artifact key used for the ref lookup above.
            val parts = depString.split(":")
            val groupArtifact = if (parts.size >= 2) "${parts[0]}:${parts[1]}" else depString

            // A ref with an id gets its definition from the full lockfile map; without one, the
            // unversioned map is tried by exact group:artifact key and then by "group:artifact:"
            // prefix.
            val def = if (ref?.id != null) {
                lockLookupAll[ref.id]
            } else {
                unversionedLookup[groupArtifact]
                    ?: unversionedLookup.entries
                        .firstOrNull { it.key.startsWith("$groupArtifact:") }?.value
            }

            // Determine scope from YAML annotations for non-lockfile deps
            // If not in lockfile, use YAML annotations as fallback
            val effectiveScope = if (!rawDep.compile && rawDep.runtime) {
                DependencyInfo.Scope.RUNTIME
            } else {
                DependencyInfo.Scope.COMPILE
            }

            // Without a definition, a bare entry keyed by the raw string is stored first, so the
            // resolveAndAddDependency call below finds that fallback id present and adds nothing
            // more.
            if (def == null && allScopedDependencies[scopeName]?.containsKey(depString) != true) {
                allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[depString] =
                    DependencyModelImpl(
                        name = depString,
                        requestedVersion = null,
                        version = null,
                        downloadUrl = null,
                        sha256sum = null,
                        cachePath = null,
                        scope = effectiveScope,
                        exported = ref?.compileFlag == LockCompileFlag.PUBLIC || rawDep.exported
                    )
            }

            // With a definition, the entry is added under the lockfile id and its transitive
            // dependencies are then added recursively; the raw string is passed as the fallback id
            // for the no-definition case.
            resolveAndAddDependency(scopeName, ref, def, effectiveScope,
                lockLookupAll, allScopedDependencies, depString)
        }
    }

    /**
     * Adds def under its lockfile id unless the scope already has it, then recurses into each
     * transitive id as RUNTIME with a null ref, so transitive entries are never exported. A
     * transitive id missing from lockLookupAll has a null def and no fallback id, so it is skipped
     * without error.
     */
    internal fun resolveAndAddDependency(
        scopeName: String,
        ref: DependencyRef?,
        def: DependencyDef?,
        scope: DependencyInfo.Scope,
        lockLookupAll: Map<String, DependencyDef>,
        allScopedDependencies: MutableMap<String, MutableMap<String, DependencyModel>>,
        fallbackId: String? = null
    ) {
        // Only direct calls that pass a fallbackId record an unresolved dependency; recursive
        // calls for transitives never do.
        if (def == null) {
            // No resolution found - use fallback if provided
            if (fallbackId != null) {
                if (allScopedDependencies[scopeName]?.containsKey(fallbackId) != true) {
                    allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[fallbackId] =
                        DependencyModelImpl(
                            name = fallbackId,
                            requestedVersion = null,
                            version = null,
                            downloadUrl = null,
                            sha256sum = null,
                            cachePath = null,
                            scope = scope,
                            exported = false
                        )
                }
            }
            return
        }

        // Determine effective scope: check if it exists as runtime in lockfile
        // If the dependency has compileFlag=OFF and runtimeFlag=PUBLIC, it's runtime scope
        val effectiveScope = if (ref?.compileFlag == LockCompileFlag.OFF &&
            ref.runtimeFlag == LockRuntimeFlag.PUBLIC) {
            // Lockfile flags can only change the scope to RUNTIME; any other combination keeps the
            // scope the caller passed in.
            DependencyInfo.Scope.RUNTIME
        } else {
            scope
        }

        // Add this dependency
        val lockId = def.id
        // The entry is keyed by def.id, which may differ from the string that was requested, e.g.
        // "g:a" resolving to the id "g:a:1.2".
        if (allScopedDependencies[scopeName]?.containsKey(lockId) != true) {
            // URL, checksum, cache path and the extracted flag all come from the definition's
            // primary artifact and stay null when it has none.
            val primaryArtifact = def.getPrimaryArtifact()
            allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[lockId] =
                DependencyModelImpl(
                    name = lockId,
                    requestedVersion = def.requestedVersion,
                    version = def.resolvedVersion,
                    downloadUrl = primaryArtifact?.url,
                    sha256sum = primaryArtifact?.sha256,
                    cachePath = primaryArtifact?.cachePath,
                    extracted = primaryArtifact?.extracted,
                    scope = effectiveScope,
                    exported = ref?.compileFlag == LockCompileFlag.PUBLIC
                )
        }

        // Add transitive dependencies as runtime scope
        def.transitiveDependencies.forEach { transId ->
            val transDef = lockLookupAll[transId]
            // Pass null as ref for transitive deps
            resolveAndAddDependency(scopeName, null, transDef, DependencyInfo.Scope.RUNTIME,
                lockLookupAll, allScopedDependencies)
        }
    }

    /**
     * Reads resolved.deps from the module directory and returns null when it is missing. A parse
     * failure is reported with its exception, and null is returned so that calculateDependencies
     * falls back to the YAML config.
     */
    internal fun loadModuleLock(): ModuleLock? {
        val lockFile = modulePath.resolve("resolved.deps").toFile()
        if (!lockFile.exists()) return null

        return try {
            YamlParser.parseLockfile(lockFile)
        } catch (e: Exception) {
            resultBuilder.addError(
                "Error: $modulePath resolved dependencies file located at " +
                        "${lockFile.absolutePath} : ${e.message}",
                e
            )
            null
        }
    }

    /**
     * Looks up each optional feature id in order; ids the manager cannot load are reported and
     * dropped by mapNotNull, so the result may be shorter than the configured list.
     */
    internal fun loadFeaturePlugins(): List<FeatureMetadata> = moduleConfig.optionalFeatures.mapNotNull { featureId ->
        pluginManager.getFeaturePlugin(featureId).also { featurePlugin ->
            if (featurePlugin == null) {
                resultBuilder.addError(
                    "Error: $modulePath applies feature plugin $featureId " +
                            "which cannot be loaded."
                )
            }
        }
    }
}
