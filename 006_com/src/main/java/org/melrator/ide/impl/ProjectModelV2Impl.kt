/*
 * Reads the project's lightbuild configuration and each module's lightbuild.yaml, resolves every
 * module through a plugin manager, then builds one SyncInfo holding module, source-set,
 * dependency, library and toolchain data for the listener. The project config and module
 * directories are parsed once at construction and shared by every step. export drives the flow in
 * a fixed order: modules are parsed and resolved, their lockfiles are updated in dependency order,
 * and only then is each module's resolved.deps read to build dependency edges. The Java and
 * Android library sets are filled as a side effect of dependency processing.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.dsl.ProjectConfig
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.LockCompileFlag
import com.android.tools.lightbuild.private_.api.LockRuntimeFlag
import com.android.tools.lightbuild.private_.api.LockfileUpdater
import com.android.tools.lightbuild.private_.api.LumeCache
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.ResolvedTarget
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.getPrimaryArtifact
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import java.io.File
import java.io.FileInputStream
import java.nio.file.Path
import java.util.Properties
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.ProjectModel
import org.melrator.ide.api.model.schema.AndroidLibraryInfo
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.BuildInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.JdkInfo
import org.melrator.ide.api.model.schema.KotlinInfo
import org.melrator.ide.api.model.schema.LibraryInfo
import org.melrator.ide.api.model.schema.LightbuildInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.OutputType
import org.melrator.ide.api.model.schema.SdkInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.TaskInfo

/**
 * Implementation of ProjectModel that converts lightbuild.yaml files into:
 * - List<[ModuleInfo]>
 * - List<[DependencyInfo]>
 * - List<[LibraryInfo]>
 */
class ProjectModelV2Impl(
    private val projectDir: Path,
    private val reporter: ProblemReporter
) : ProjectModel {
    /** Plugins are loaded by this class's own loader, so [apiClassLoader] is not needed. */
    constructor(projectDir: Path, reporter: ProblemReporter, apiClassLoader: ClassLoader) : this(projectDir, reporter)

    /**
     * Parsed eagerly in the constructor, so project.lightbuild.yaml is read before any export;
     * only the first element of the parser's result is kept.
     */
    private val parsedProject: ProjectConfig = YamlParser.parseProject(projectDir.resolve("project.lightbuild.yaml").toFile(), reporter).first
    /**
     * Keeps the order of the modules list in the project config, and that order carries through
     * parsing, resolution and the topological sort.
     */
    private val moduleDirs = parsedProject.modules.map { projectDir.toFile().resolve(LumePaths.toFileSystemPath(it)) }

    override fun export(listener: ExportOutputListener) {
        // Modules that fail to parse or resolve are missing from both lists, so they get no module
        // entry, no lockfile update and no dependencies.
        val (moduleInfos, resolvedModules) = getModuleInfoListAndResolvedModuleList()
        // Runs before processDependencies, which reads each module's resolved.deps, so the
        // dependency edges come from the lockfiles after this update.
        updateLockFiles(resolvedModules)
        
        // Sets, so a library used by several modules or source sets is listed once, by LibraryInfo
        // equality.
        val javaLibraries = mutableSetOf<LibraryInfo>()        
        val androidLibraries = mutableSetOf<AndroidLibraryInfo>()        

        val dependencies = processDependencies(resolvedModules, javaLibraries, androidLibraries)
 
        // Create a root module that represents the project
        val rootModule = HolderModuleInfo(
            id = parsedProject.project.name,
            modulePath = projectDir.toFile(),
            sourceSets = emptyList()
        )
        
        // The project's root holder is sorted in with the others, so modules are exported in name
        // order rather than config order.
        val exportModuleList = (listOf(rootModule) + moduleInfos).sortedBy { it.name }
        // distinct drops identical edges, for example the same library reached twice from one
        // source set; sorting by from groups edges by source-set name.
        val exportDependencyList = dependencies.distinct().sortedBy { it.from }
        val exportJavaLibraryList = javaLibraries.toList().sortedBy { it.name }
        val exportAndroidLibraryList = androidLibraries.toList().sortedBy { it.name }

        // Resolve toolchain info from local.properties and the project config
        val jdkInfo = parseFromLocalProperties("jdk.dir")?.let {
            JdkInfo(javaHome = it)
        }
        
        // Null when local.properties or its sdk.dir key is missing.
        val sdkInfo = parseFromLocalProperties("sdk.dir")?.let {
            SdkInfo(androidHome = it)
        }

        // Null when the project config has no build Kotlin version.
        val kotlinInfo = projectLevelKotlinInfo()

        // Build info is always exported as null.
        val buildInfo: BuildInfo? = null

        // Null when the project config has no lume block.
        val lightbuildInfo = parsedProject.lume?.let {
            LightbuildInfo(version = it.version)
        }

        val syncInfo = SyncInfo(
            modules = exportModuleList,
            dependencies = exportDependencyList,
            libraries = exportJavaLibraryList,
            androidLibraries = exportAndroidLibraryList,
            jdkInfo = jdkInfo,
            sdkInfo = sdkInfo,
            kotlinInfo = kotlinInfo,
            buildInfo = buildInfo,
            lightbuildInfo = lightbuildInfo
        )

        // The whole sync result is handed over in a single callback with checksOutput set to true.
        listener.onSyncInfoReady(syncInfo, checksOutput = true)
    }

    private fun List<ResolvedModule>.topologicalSort(): List<ResolvedModule> {
        // Android test modules are kept out of the graph and are not keys in the lookup map, so
        // dependencies on them are never followed.
        val (testModules, sourceModules) = partition { resolvedModule ->
            resolvedModule.config.platform == "android" && resolvedModule.config.type == "test"
        }

        // Module names and dependency references both go through sanitizeModuleName, so they are
        // compared in the same form.
        val resolvedModulesByName = sourceModules.associateBy { it.name.sanitizeModuleName() }
        val sortedModules = mutableListOf<ResolvedModule>()
        val visited = mutableSetOf<String>()
        val processing = mutableSetOf<String>()

        fun visit(module: ResolvedModule) {
            val name = module.name.sanitizeModuleName()
            // A module already on the current path marks a cycle; returning here breaks it. For A
            // -> B -> A, visiting A reaches B, B's visit of A returns at once, so B is added first
            // and the result is [B, A].
            if (name in processing) {
                // Circular dependency
                return
            }
            // A module reachable from several others is added only once.
            if (name in visited) {
                return
            }

            processing.add(name)

            // Visit dependencies first
            for (dep in module.localModuleDependencies) {
                // References that match no source module, whether unknown names or Android test
                // modules, are skipped.
                resolvedModulesByName[dep.sanitizeModuleName()]?.let { depModule ->
                    visit(depModule)
                }
            }

            // The module is marked visited and appended only after all its dependencies, which is
            // what puts it after them in the list.
            processing.remove(name)
            visited.add(name)
            sortedModules.add(module)
        }

        // Process in order they appear
        for (module in sourceModules) {
            // Starting from each module in input order means independent modules keep their config
            // order.
            visit(module)
        }

        // sortedModules holds each module after its local dependencies, so each lockfile is updated
        // after the lockfiles it merges. Android test modules are never visited and always come
        // last, in input order.
        return sortedModules + testModules
    }

    private fun updateLockFiles(resolvedModules: List<ResolvedModule>) {
        // One resolution context is created and shared by every module's update.
        val context = LockfileUpdater.createResolutionContext(projectDir.toFile(), reporter)

        for (resolvedModule in resolvedModules.topologicalSort()) {
            // Each module's directory is updated with its own dependency extractors, following the
            // sorted order.
            LockfileUpdater.updateLockfile(resolvedModule.modulePath.toFile(), context, null, false, resolvedModule.dependencyExtractors)
        }
    }

    /**
     * Returns holder and source-set infos flattened together, plus the resolved modules in
     * moduleDirs order with failed modules left out.
     */
    private fun getModuleInfoListAndResolvedModuleList(): Pair<List<ModuleInfo>, List<ResolvedModule>> {
        val pluginManager = pluginManager()

        val catalogFile = LumePaths.versionCatalogFile(projectDir.toFile())
        // The version catalog is optional; modules resolve with null when the file is absent.
        val versionCatalog = if (catalogFile.exists()) {
            YamlParser.parseVersionCatalog(catalogFile, reporter)
        } else {
            null
        }

        // A parse or resolution failure prints a message and drops only that module, so the rest
        // still export.
        val pairs = moduleDirs.mapNotNull { moduleDir ->
            val (moduleConfig, rawConfig) = YamlParser.parseModule(moduleDir.resolve("lightbuild.yaml"), reporter) ?:
                return@mapNotNull run {
                    println("Parsing module ${moduleDir} failed!")
                    null
                }

            val resolvedModule = pluginManager.resolveModule(moduleDir.toPath(), moduleConfig, rawConfig, versionCatalog = versionCatalog) ?:
                return@mapNotNull run {
                    println("Resolving module ${moduleDir} failed!")
                    null
                }

            // The sanitized name prefixes every source-set name of this module, for example
            // "app.main".
            val holderName = resolvedModule.name.sanitizeModuleName()

            val sourceSetModules = getSourceSetModules(resolvedModule, holderName, moduleDir)

            val holderModuleInfo = HolderModuleInfo(
                id = holderName,
                modulePath = moduleDir,
                sourceSets = sourceSetModules.map { it.name }.sorted()
            )

            // The infix to binds more loosely than +, so this pairs the combined list of holder
            // and source sets with the resolved module.
            listOf(holderModuleInfo) + sourceSetModules to resolvedModule
        }

        // Flattens all module infos into one list while keeping exactly one resolved module per
        // successful module.
        return pairs.flatMap { it.first } to pairs.map { it.second }
    }

    private fun getSourceSetModules(resolvedModule: ResolvedModule, holderName: String, holderModulePath: File): List<SourceSetModuleInfo> {
        // The pairs are compared as Pair values, (platform, type) == ("android", "application") or
        // ("android", "test"). Such modules expose only their first resolved target, and
        // subList(0, 1) needs at least one target.
        val resolvedTargetsToUse =
            if (resolvedModule.config.platform to resolvedModule.config.type == "android" to "application" ||
                resolvedModule.config.platform to resolvedModule.config.type == "android" to "test") {
                resolvedModule.resolvedTargets.subList(0, 1)
            } else {
                resolvedModule.resolvedTargets
            }

        return resolvedTargetsToUse.mapNotNull { resolvedTarget ->
            val platform = when {
                resolvedModule.config.platform == "android" -> {
                    // An Android module without androidConfig yields no source sets.
                    val androidConfig = resolvedModule.androidConfig ?: return@mapNotNull null
                    // The platform info is chosen by (module type, target name); for example a
                    // library module's "test" target becomes a host test and its "androidTest"
                    // target a device test.
                    when (resolvedModule.config.type to resolvedTarget.targetName) {
                        "application" to "main" -> AndroidPlatformInfo.AppModuleInfo(
                            applicationId = androidConfig.applicationId,
                            androidManifestLocation = holderModulePath.resolve("src/main"),
                            isLibrary = false,
                            platformHash = androidConfig.sdkTargetHashString
                        )

                        "library" to "main" -> AndroidPlatformInfo.LibraryModuleInfo(
                            applicationId = androidConfig.namespace,
                            platformHash = androidConfig.sdkTargetHashString,
                            modulePath = holderModulePath,
                            buildInfoFilePath = resolvedTarget.classesDirs(),
                            resGenerated = emptyList()
                        )

                        "library" to "test" -> AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo(
                            variantName = "test",
                            buildInfoFilePath = resolvedTarget.classesDirs(),
                            platformHash = androidConfig.sdkTargetHashString,
                            modulePath = holderModulePath,
                            resGenerated = emptyList()
                        )

                        "library" to "androidTest" -> AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo(
                            variantName = "androidTest",
                            buildInfoFilePath = resolvedTarget.classesDirs(),
                            applicationId = androidConfig.testApplicationId,
                            platformHash = androidConfig.sdkTargetHashString,
                            modulePath = holderModulePath,
                            resGenerated = emptyList()
                        )

                        "library" to "testFixtures" -> AndroidPlatformInfo.LibraryModuleInfo(
                            applicationId = androidConfig.namespace + ".testFixtures",
                            platformHash = androidConfig.sdkTargetHashString,
                            modulePath = holderModulePath,
                            buildInfoFilePath = emptyList(),
                            variantName = "testFixtures",
                            resGenerated = emptyList()
                        )

                        "test" to "main" -> AndroidPlatformInfo.TestModuleInfo(
                            variantName = resolvedTarget.targetName,
                            buildInfoFilePath = resolvedTarget.classesDirs(),
                            applicationId = androidConfig.testApplicationId,
                            platformHash = androidConfig.sdkTargetHashString,
                            modulePath = holderModulePath,
                            resGenerated = emptyList()
                        )

                        else -> {
                            // Combinations outside the table are logged and dropped, for example
                            // an application module whose first target is not "main".
                            println("Unsupported source set module: ${resolvedModule.config.platform} ${resolvedModule.config.type} ${resolvedTarget.targetName}")
                            return@mapNotNull null
                        }
                    }
                }
                else -> return@mapNotNull null
            }

            // Maps each packaging profile name to its signed flag; with no profiles the map is
            // empty and every output below gets false.
            val isPackagingProfileSignedByName = resolvedModule.androidConfig.packagingProfiles?.values
                ?.associate { it.name to it.isSigned } ?: mapOf()

            // Outputs collect every resolved target that shares this target name, not only the one
            // being mapped, and a missing outputName becomes OutputType.UNKNOWN.
            SourceSetModuleInfo(
                name = "${holderName}.${resolvedTarget.targetName}",
                modulePath = holderModulePath,
                platform = platform,
                kotlinInfo = null,
                outputs = resolvedModule.resolvedTargets.filter { it.targetName == resolvedTarget.targetName }.map { resolvedTarget ->
                    TaskInfo(
                        artifact = resolvedTarget.qualifiedArtifactName,
                        absoluteOutputFile = resolvedTarget.absoluteOutputFile?.toFile(),
                        isTestOnly = resolvedTarget.config.isTest,
                        outputType = resolvedTarget.outputName?.let { OutputType.fromRaw(it) } ?: OutputType.UNKNOWN,
                        packagingProfile = resolvedTarget.packagingProfile,
                        isPackagingProfileSigned = isPackagingProfileSignedByName[resolvedTarget.packagingProfile] ?: false
                    )
                }
            )
        }
    }

    private fun processDependencies(resolvedModules: List<ResolvedModule>, javaLibraries: MutableSet<LibraryInfo>,
                                    androidLibraries: MutableSet<AndroidLibraryInfo>): List<DependencyInfo> {
        // Edges are read from each module's resolved.deps after updateLockFiles has run, and
        // matching libraries are added to the caller's sets.
        return resolvedModules.flatMap { resolvedModule ->
            val holderModuleName = resolvedModule.name.sanitizeModuleName()

            // When the lockfile parser returns null, this module contributes no dependency edges
            // at all, including the default ones below.
            val lock = YamlParser.parseLockfile(resolvedModule.modulePath.resolve("resolved.deps").toFile()) ?:
                return@flatMap emptyList()

            // Indexes lockfile entries by id so each source-set dependency can find its artifact.
            val externalLibraries = lock.dependencies.associateBy { it.id }

            // Test and test fixture source sets of android libraries depend on their main source set
            val defaultSourceSetDependencies = resolvedModule.resolvedTargets.mapNotNull { resolvedTarget ->
                when (resolvedModule.config.platform to resolvedModule.config.type) {
                    "android" to "library" ->
                        if (resolvedTarget.targetName == "test" ||
                            resolvedTarget.targetName == "androidTest" || resolvedTarget.targetName == "testFixtures") {
                            // For example, library "core" gets "core.test" -> "core.main" at
                            // COMPILE scope, so test and fixture code sees the main sources.
                            DependencyInfo(
                                from = "$holderModuleName.${resolvedTarget.targetName}",
                                to = DependencyInfo.DependencyTarget.Module(
                                    name = "$holderModuleName.main",
                                    scope = DependencyInfo.Scope.COMPILE
                                )
                            )
                        } else {
                            null
                        }

                    else -> null
                }
            }

            // Collects this module's lockfile edges across all of its source sets.
            val dependencies = mutableListOf<DependencyInfo>()

            // Iterate over source sets and process all dependencies
            resolvedModule.resolvedTargets.map { it.targetName }.distinct().forEach { sourceSet ->
                dependencies += lock.sourceSets[sourceSet]?.mapNotNull { dependency ->
                    val isExported = dependency.compileFlag == LockCompileFlag.PUBLIC
                    // Scope comes from the two flags: compile OFF with runtime PUBLIC gives
                    // RUNTIME, any non-OFF compile flag with runtime OFF gives PROVIDED, and every
                    // other pair, both OFF included, gives COMPILE. Only compile PUBLIC makes the
                    // edge exported.
                    val scope = when {
                        dependency.compileFlag == LockCompileFlag.OFF &&
                                dependency.runtimeFlag == LockRuntimeFlag.PUBLIC -> DependencyInfo.Scope.RUNTIME
                        dependency.compileFlag != LockCompileFlag.OFF &&
                                dependency.runtimeFlag == LockRuntimeFlag.OFF -> DependencyInfo.Scope.PROVIDED
                        else -> DependencyInfo.Scope.COMPILE
                    }

                    // Null when the id is absent from the lockfile's dependency list or the entry
                    // has no primary artifact.
                    val library = externalLibraries[dependency.id]?.getPrimaryArtifact()

                    // A local module reference takes priority over any external artifact and
                    // always targets that module's main source set.
                    val target = when {
                        // Local module dependency
                        dependency.module != null -> DependencyInfo.DependencyTarget.Module(
                            name = "${dependency.module.sanitizeModuleName()}.main",
                            scope = scope,
                            isExported = isExported
                        )

                        // An aar needs an extracted path; an aar without one matches neither
                        // branch and the dependency is dropped. Library files are resolved against
                        // the cache directory.
                        library != null && dependency.id != null -> when {
                            // External aar
                            library.cachePath.endsWith("aar") && library.extracted != null ->
                                DependencyInfo.DependencyTarget.AndroidLibrary(
                                    name = dependency.id,
                                    scope = scope,
                                    isExported = isExported
                                ).also { androidLibraries.add(
                                        AndroidLibraryInfo(
                                        name = dependency.id,
                                        classesJar = LumeCache.getCacheDir().resolve(library.extracted)
                                    )
                                ) }

                            // External jar
                            library.cachePath.endsWith("jar") ->
                                DependencyInfo.DependencyTarget.Library(
                                    name = dependency.id,
                                    scope = scope,
                                    isExported = isExported
                                ).also { javaLibraries.add(
                                    LibraryInfo(
                                        name = dependency.id,
                                        jarFile = LumeCache.getCacheDir().resolve(library.cachePath)
                                    )
                                ) }

                            else -> null
                        }

                        else -> null
                    }

                    // Dependencies whose target resolved to null produce no edge; the rest start
                    // from "holder.sourceSet".
                    target?.let {
                        DependencyInfo(
                            from = holderModuleName + "." + sourceSet,
                            to = it
                        )
                    }
                } ?: emptyList()
            }

            // Lockfile edges come first and the implied test-to-main edges are appended after
            // them.
            dependencies + defaultSourceSetDependencies
        }
    }

    /**
     * Uses the paths of the intermediate named "classes", or an empty list when the target has
     * none.
     */
    private fun ResolvedTarget.classesDirs() = intermediates.find { it.name == "classes" }?.let {
        it.paths.map { path -> path.toFile() }
    } ?: listOf()

    private fun projectLevelKotlinInfo(): KotlinInfo? {
        val v = parsedProject.build?.kotlin?.version ?: return null
        // Keeps major.minor only, so "1.9.22" becomes "1.9", and that same value is used for both
        // version and languageVersion.
        val kotlinVersion = v.split(".").take(2).joinToString(".")
        return KotlinInfo(
            version = kotlinVersion,
            languageVersion = kotlinVersion,
            pluginVersion = "org.jetbrains.kotlin:kotlin-stdlib"
        )
    }

    /**
     * Reads local.properties again on every call, so the JDK and SDK lookups each load the file. A
     * relative value becomes a File relative to the process working directory, not the project.
     */
    private fun parseFromLocalProperties(propertyKey: String): File? {
        // Look for local.properties in the project directory
        val localProperties = projectDir.toFile().resolve("local.properties")
        return if (localProperties.exists()) {
            val props = Properties()
            FileInputStream(localProperties).use { props.load(it) }
            props.getProperty(propertyKey)?.let { File(it) }
        } else {
            null
        }
    }

    /**
     * Slashes in the converted path become dots, so a name that converts to "libs/core" is used as
     * "libs.core".
     */
    private fun String.sanitizeModuleName() = LumePaths.toFileSystemPath(this).replace('/', '.')

    /**
     * A new manager is built on each call. Plugins load through this class's own loader, and each
     * module's src/main/resources is added as an extra plugin path.
     */
    private fun pluginManager() = PluginManager(
        workingDirectory = projectDir,
        lumeClassLoader = ProjectModelV2Impl::class.java.classLoader,
        extraPluginPaths = moduleDirs.map { it.resolve("src/main/resources") },
        reporter = reporter
    )
}
