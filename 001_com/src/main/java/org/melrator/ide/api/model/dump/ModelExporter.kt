/*
 * Builds a SyncInfo snapshot of a project from its module models and writes it to a file.
 * exportModels walks each module's plugin source sets, turning each into a SourceSetModuleInfo
 * with platform details from createPlatformInfo and task entries from extractTaskInfo. Along the
 * way it collects per-source-set dependency records and shared jar and aar library tables.
 * Modules, libraries and dependencies are sorted before return, so their order does not depend on
 * map iteration order. Project-wide JDK, SDK, Kotlin, build and lightbuild details are resolved
 * afterwards from the raw config, local.properties, the environment and well-known folders.
 * writeToYaml then encodes the result with kotlinx Json, using a polymorphic module for the
 * platform types.
 */
package org.melrator.ide.api.model.dump

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.PluginsModel
import org.melrator.ide.api.SourceSetModel
import org.melrator.ide.api.TargetModel
import org.melrator.ide.api.model.schema.AndroidLibraryInfo
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.BuildInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.DependencyInfo.DependencyTarget
import org.melrator.ide.api.model.schema.DependencyInfo.Scope
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.JdkInfo
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.KotlinInfo
import org.melrator.ide.api.model.schema.LibraryInfo
import org.melrator.ide.api.model.schema.LightbuildInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.PlatformInfo
import org.melrator.ide.api.model.schema.SdkInfo
import org.melrator.ide.api.model.schema.SourceFolder
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.TaskInfo

/**
 * Exports module models to a [SyncInfo] dump that can be written out as YAML.
 */
object ModelExporter {
    /**
     * Builds one SyncInfo for the whole project. Problems with a single module or source set are
     * sent to problemReporter and only that item is skipped; the export itself carries on.
     */
    fun exportModels(
        projectName: String,
        projectRoot: File,
        modules: Map<String, ModuleModel>,
        projectRawConfig: Map<String, Any> = emptyMap(),
        problemReporter: ProblemReporter,
    ): SyncInfo {
        // Keyed by dependency id and shared across all modules, so a library used by several
        // source sets is listed once; putIfAbsent keeps the first file seen for an id.
        val libraries = mutableMapOf<String, LibraryInfo>()
        val androidLibraries = mutableMapOf<String, AndroidLibraryInfo>()
        val modulesSyncInfo = mutableListOf<ModuleInfo>()
        val rawDependencies = mutableListOf<DependencyInfo>()
        // The project root gets its own holder entry, identified by projectName and with no source
        // sets.
        modulesSyncInfo += HolderModuleInfo(
            id = projectName,
            modulePath = projectRoot,
            sourceSets = emptyList(),
        )

        for ((name, module) in modules) {
            // A blank name would yield qualified names such as ".main", so the module is reported
            // as an error and left out entirely.
            if (name.isBlank()) {
                problemReporter.report(
                    id = "InvalidConfiguration",
                    severity = Severity.ERROR,
                    message = "Module name cannot be blank for module at ${module.modulePath}",
                )
                continue
            }
            val holderName = name
            val modulePath = module.modulePath.toFile()
            val submodules = mutableListOf<String>()

            val plugin = module.plugins
            // Computed once per module, since all its source sets share the same Android packaging
            // profiles.
            val signedProfiles = findSignedPackagingProfiles(module)

            for (sourceSet in plugin.sourceSets) {
                // Ignore non-main source sets for application
                if (plugin.type == "application" && plugin.platform == "android" && sourceSet.name != "main") {
                    continue
                }

                // For module "app" and source set "test" this gives "app.test", used both as the
                // module entry name and as dependelee in its dependency records.
                val fqName = "$name.${sourceSet.name}"
                // Recorded before the target and platform checks below, so a source set skipped by
                // those checks still appears in the holder's sourceSets list.
                submodules += fqName

                // Only the first target that lists the source set supplies platform details, while
                // extractTaskInfo below receives every matching target.
                val target = plugin.targets.find { it.applicableSourceSets.contains(sourceSet.name) }
                if (target == null) {
                    problemReporter.report(
                        id = "IdeModelError",
                        severity = Severity.ERROR,
                        message = "No target applies to source set `$fqName` in pluginsModel ${plugin.platform}:${plugin.type}",
                    )
                    continue
                }
                // createPlatformInfo returns null after reporting an unknown JVM source set name,
                // and that skips this source set.
                val platformInfo = createPlatformInfo(plugin, sourceSet, module, problemReporter, target) ?: continue
                val kotlinInfo = extractKotlinInfo()

                // Only the "test" and "androidTest" names count as test-only; tasks of
                // "integrationTest" or "testFixtures" are marked as not test-only.
                val tasks = extractTaskInfo(
                    targets = plugin.targets.filter { it.applicableSourceSets.contains(sourceSet.name) },
                    signedPackagingProfiles = signedProfiles,
                    isTest = sourceSet.name == "test" || sourceSet.name == "androidTest",
                )

                modulesSyncInfo +=
                    SourceSetModuleInfo(
                        name = fqName,
                        modulePath = modulePath,
                        platform = platformInfo,
                        kotlinInfo = kotlinInfo,
                        outputs = tasks,
                    )

                // Map dependencies to this module/sourceSet
                val targetScopeNames =
                    sourceSet.dependencyScopes
                        .map { it.lockFileScopeName }
                        .toSet()
                // Only dependency groups whose scope name matches one of this source set's
                // lockfile scopes contribute; groups resolved under any other scope name are
                // ignored here.
                val relevantDeps = module.dependencies.filter { it.scopeName in targetScopeNames }
                for (dep in relevantDeps) {
                    for (d in dep.dependencies) {
                        val path = d.absoluteCachePath
                        // Order matters here. Module references are checked before the cache path,
                        // so a sibling-module dependency is kept even without a cached file. Any
                        // other entry with no path, or with a path not ending in aar or jar, is
                        // dropped.
                        val depTarget =
                            when {
                                LumePaths.isModuleReference(d.id) -> {
                                    // For now, always target the main source set of the referenced module.
                                    val targetModuleName = LumePaths.toFileSystemPath(d.id)
                                    // The referenced id is converted with
                                    // LumePaths.toFileSystemPath and suffixed with ".main", which
                                    // matches the fqName form used for source set entries.
                                    DependencyTarget.Module(
                                        "$targetModuleName.main",
                                        d.scope,
                                        d.exported,
                                    )
                                }

                                path == null -> {
                                    null
                                }

                                path.endsWith("aar") -> {
                                    val target = DependencyTarget.AndroidLibrary(d.id, d.scope, d.exported)
                                    // The aar is still recorded as a dependency target when no
                                    // extracted folder exists; only the androidLibraries table
                                    // entry depends on extractedAbsolutePath.
                                    d.extractedAbsolutePath?.let {
                                        androidLibraries.putIfAbsent(
                                            d.id,
                                            AndroidLibraryInfo(d.id, File(it)),
                                        )
                                    }
                                    target
                                }

                                path.endsWith("jar") -> {
                                    // For jars, the cached file path itself becomes the library
                                    // location.
                                    libraries.putIfAbsent(
                                        d.id,
                                        LibraryInfo(d.id, File(path)),
                                    )
                                    DependencyTarget.Library(
                                        d.id,
                                        d.scope,
                                        d.exported,
                                    )
                                }

                                else -> {
                                    null
                                }
                            }

                        if (depTarget != null) {
                            rawDependencies += DependencyInfo(fqName, depTarget)
                        }
                    }
                }

                // Every non-main source set, such as "app.test", gets an implicit compile
                // dependency on its own module's main source set, "app.main".
                if (sourceSet.name != "main") {
                    rawDependencies +=
                        DependencyInfo(
                            fqName,
                            DependencyTarget.Module(
                                "$name.main",
                                Scope.COMPILE,
                            ),
                        )
                }
            }

            // Sorting then applying distinct gives a stable, duplicate-free list of the fqNames
            // recorded above.
            modulesSyncInfo +=
                HolderModuleInfo(
                    id = holderName,
                    modulePath = modulePath,
                    sourceSets = submodules.sorted().distinct(),
                )
        }

        // Sorting by id and by name makes the output independent of map and module iteration
        // order.
        val sortedLibraries = libraries.values.toList().sortedBy { it.id }
        val sortedAndroidLibraries = androidLibraries.values.toList().sortedBy { it.id }
        val sortedModules = modulesSyncInfo.sortedBy { it.name }
        // distinct removes identical records, such as the same dependency arriving through several
        // scopes. The sort key is the dependelee and the target's string form joined by "->".
        val sortedDependencies = rawDependencies.distinct().sortedBy { "${it.dependelee}->${it.target}" }

        // These project-level lookups run after the module loop. Only the Kotlin lookup reads the
        // modules, scanning their dependencies again.
        val jdk = extractJdkInfo(projectRoot, projectRawConfig)
        val sdk = extractSdkInfo(projectRoot, projectRawConfig)
        val kotlin = extractProjectKotlinInfo(projectRawConfig, modules)
        val build = extractBuildInfo(projectRawConfig)
        val lightbuild = extractLightbuildInfo(projectRawConfig)

        return SyncInfo(
            modules = sortedModules,
            dependencies = sortedDependencies,
            libraries = sortedLibraries,
            androidLibraries = sortedAndroidLibraries,
            jdkInfo = jdk,
            sdkInfo = sdk,
            kotlinInfo = kotlin,
            buildInfo = build,
            lightbuildInfo = lightbuild,
        )
    }

    /**
     * Returns null when the lightbuild section is absent, is not a map, or has no version; the
     * return inside the argument exits the whole function.
     */
    private fun extractLightbuildInfo(projectRawConfig: Map<String, Any>): LightbuildInfo? {
        val lightbuild = projectRawConfig["lightbuild"] as? Map<*, *> ?: return null
        return LightbuildInfo(
            version = lightbuild["version"]?.toString() ?: return null,
        )
    }

    /**
     * Resolution order: a jdk.dir or java.home entry in local.properties first, then the java.home
     * system property of the running JVM. Relative paths are resolved against projectRoot.
     */
    private fun extractJdkInfo(
        projectRoot: File,
        projectRawConfig: Map<String, Any>,
    ): JdkInfo? {
        // config["build"]["java"]["version"]
        val build = projectRawConfig["build"] as? Map<*, *>
        val java = build?.get("java") as? Map<*, *>
        val version = java?.get("version")?.toString()

        // local.properties check
        val localProperties = File(projectRoot, "local.properties")
        if (localProperties.exists()) {
            val props = Properties()
            // use closes the stream even if load throws; a read or parse failure propagates out of
            // exportModels.
            localProperties.inputStream().use { props.load(it) }
            // jdk.dir wins when both keys are present.
            val jdkDir = props.getProperty("jdk.dir") ?: props.getProperty("java.home")
            if (jdkDir != null) {
                val jdkFile = File(jdkDir)
                val finalPath = if (jdkFile.isAbsolute) jdkFile else File(projectRoot, jdkDir)
                return JdkInfo(finalPath)
            }
        }

        // System property fallback
        val systemJavaHome = System.getProperty("java.home")
        if (systemJavaHome != null) {
            val jdkFile = File(systemJavaHome)
            val finalPath = if (jdkFile.isAbsolute) jdkFile else File(projectRoot, systemJavaHome)
            return JdkInfo(finalPath)
        }

        return null
    }

    /**
     * Checks sdk.dir in local.properties first, resolving relative values against projectRoot,
     * then ANDROID_HOME, then per-OS default folders under the user's home. Unlike the
     * local.properties value, the later candidates are accepted only if they exist on disk.
     */
    private fun extractSdkInfo(
        projectRoot: File,
        projectRawConfig: Map<String, Any>,
    ): SdkInfo? {
        // local.properties check
        val localProperties = File(projectRoot, "local.properties")
        if (localProperties.exists()) {
            val props = java.util.Properties()
            localProperties.inputStream().use { props.load(it) }
            val sdkDir = props.getProperty("sdk.dir")
            if (sdkDir != null) {
                val sdkFile = File(sdkDir)
                val finalPath = if (sdkFile.isAbsolute) sdkFile else File(projectRoot, sdkDir)
                return SdkInfo(finalPath)
            }
        }

        // Environment variable
        val envSdk = System.getenv("ANDROID_HOME")
        if (envSdk != null) {
            val file = File(envSdk)
            if (file.exists()) return SdkInfo(file)
        }

        // Common locations
        val userHome = File(System.getProperty("user.home"))
        val commonPaths =
            listOf(
                "Library/Android/sdk", // macOS
                "AppData/Local/Android/Sdk", // Windows
                "Android/Sdk", // Linux
            )
        // The first existing folder wins, so on a machine with several of these layouts the listed
        // order decides.
        for (path in commonPaths) {
            val file = userHome.resolve(path)
            if (file.exists()) return SdkInfo(file)
        }

        return null
    }

    /**
     * Prefers the kotlin-stdlib version found in module dependencies. Failing that, it uses a
     * fixed 2.3 for any project with an Android module, and only then reads the kotlin section of
     * the raw config.
     */
    private fun extractProjectKotlinInfo(
        projectRawConfig: Map<String, Any>,
        modules: Map<String, ModuleModel>,
    ): KotlinInfo? {
        // The sequence stops at the first match in module map iteration order, so when modules
        // carry different stdlib versions the first one found wins.
        val stdlibDep =
            modules.values
                .asSequence()
                .flatMap { it.dependencies }
                .flatMap { it.dependencies }
                .find { it.id == "org.jetbrains.kotlin:kotlin-stdlib" }

        if (stdlibDep != null) {
            // The resolved version is preferred over the requested one. A version of "1.9.22"
            // yields "1.9", and a version with no dots such as "2" is kept as is. If both versions
            // are null, the code falls through to the Android and config fallbacks.
            val fullVersion = stdlibDep.resolvedVersion ?: stdlibDep.requestedVersion
            // Kotlin language level is major.minor (e.g. 2.3 for 2.3.20)
            val languageVersion = fullVersion?.split('.')?.take(2)?.joinToString(".")
            if (languageVersion != null) {
                return KotlinInfo(
                    languageVersion = languageVersion,
                    apiVersion = languageVersion,
                    stdlib = "org.jetbrains.kotlin:kotlin-stdlib",
                )
            }
        }

        // Android projects without an explicit stdlib default to 2.3
        val isAndroid = modules.values.any { it.plugins.platform == "android" }
        if (isAndroid) {
            return KotlinInfo("2.3", "2.3", "org.jetbrains.kotlin:kotlin-stdlib")
        }

        // Without a kotlin map the result is null. Inside it, a missing apiLevel or languageLevel
        // each default to "2.1", and stdlib stays null when absent.
        val config = projectRawConfig["kotlin"] as? Map<*, *> ?: return null
        val apiLevel = config["apiLevel"]?.toString() ?: "2.1"
        val languageLevel = config["languageLevel"]?.toString() ?: "2.1"
        val stdlib = config["stdlib"]?.toString()

        return KotlinInfo(languageLevel, apiLevel, stdlib)
    }

    /**
     * A missing or non-string buildBinary means no BuildInfo at all. Environment values are
     * stringified and put in a sorted map, so key order in the dump is stable.
     */
    private fun extractBuildInfo(projectRawConfig: Map<String, Any>): BuildInfo? {
        val buildBinaryPath = projectRawConfig["buildBinary"] as? String ?: return null
        @Suppress("UNCHECKED_CAST")
        val buildEnv = projectRawConfig["buildEnvironment"] as? Map<String, Any> ?: emptyMap()
        return BuildInfo(
            buildBinary = File(buildBinaryPath),
            environment = buildEnv.mapValues { it.value.toString() }.toSortedMap(),
        )
    }

    /**
     * Chooses a platform description from the plugin platform and source set name. Returns null
     * only for a JVM source set outside main, test, integrationTest and testFixtures, after
     * reporting it.
     */
    private fun createPlatformInfo(
        plugin: PluginsModel,
        sourceSet: SourceSetModel,
        module: ModuleModel,
        problemReporter: ProblemReporter,
        target: TargetModel,
    ): PlatformInfo? {
        val moduleName = sourceSet.name
        val modulePath = module.modulePath.toFile()
        val targetName = target.simpleTargetName
        // Sources contributed by platform plugins are left out; the rest become folders under the
        // module path, tagged with the contributing plugin's id.
        val sources =
            sourceSet.sources
                .filterNot { it.originatingPlugin.isPlatformPlugin }
                .map {
                    SourceFolder(
                        folder = modulePath.resolve(it.name),
                        ownerPlugin = it.originatingPlugin.id,
                    )
                }
        return when (plugin.platform) {
            "android" -> {
                val androidConfig = module.androidConfig
                // With no Android config the namespace is empty, so derived names such as
                // "$namespace.test" come out as ".test", and sdk falls back to "android-34".
                val namespace = androidConfig?.namespace ?: ""
                val sdk = androidConfig?.sdkTargetHashString ?: "android-34"
                // Class directories come from the target's intermediate named classes. Its
                // locations are converted to files without being resolved against modulePath.
                val classDirs =
                    target.intermediates
                        .find { it.name == "classes" }
                        ?.relativeLocations
                        ?.map { it.toFile() }
                        ?: emptyList()
                // For test, androidTest and testFixtures the result depends only on the source set
                // name, before plugin.type is looked at. For an Android application only main
                // reaches this point, because exportModels skips its other source sets.
                when (moduleName) {
                    "test" ->
                        AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo(
                            moduleName = moduleName,
                            classDirs = classDirs,
                            sdk = sdk,
                            modulePath = modulePath,
                            targetName = targetName,
                            sources = sources,
                        )

                    "androidTest" ->
                        AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo(
                            moduleName = moduleName,
                            classDirs = classDirs,
                            packageName = androidConfig?.testApplicationId ?: "$namespace.test",
                            sdk = sdk,
                            modulePath = modulePath,
                            targetName = targetName,
                            sources = sources,
                        )

                    "testFixtures" ->
                        AndroidPlatformInfo.LibraryModuleInfo(
                            packageName = "$namespace.testFixtures",
                            classDirs = emptyList(),
                            sdk = sdk,
                            modulePath = modulePath,
                            artifacts = emptyList(),
                            sourceSetName = "testFixtures",
                            targetName = targetName,
                            sources = sources,
                        )

                    else -> {
                        // The debug packaging profile decides the suffix. For example,
                        // applicationId "com.example" with no debug profile, or one without a
                        // suffix, gives "com.example.debug".
                        if (plugin.type == "application") {
                            val appId = androidConfig?.applicationId ?: namespace
                            val packagingProfile = androidConfig?.packagingProfiles?.get("debug")
                            val appIdSuffix = packagingProfile?.applicationIdSuffix ?: ".debug"
                            val finalApplicationId = "$appId$appIdSuffix"
                            // A declared debug profile makes the app debuggable outright.
                            // Otherwise it is debuggable when an output is named debug in any
                            // case, or when the target name contains it, as in assembleDebug.
                            val debuggable =
                                when (packagingProfile) {
                                    null -> {
                                        target.outputs.any {
                                            it.packagingName.equals(
                                                "debug",
                                                ignoreCase = true,
                                            )
                                        } ||
                                            target.targetName.contains(
                                                "debug",
                                                ignoreCase = true,
                                            )
                                    }

                                    else -> {
                                        true
                                    }
                                }
                            // One artifact per target output, each with its output location
                            // resolved against modulePath.
                            val artifacts =
                                target.outputs.map {
                                    AndroidPlatformInfo.TargetOutputInfo(
                                        type = it.packagingName,
                                        filterIdentifier = it.outputName,
                                        location = modulePath.resolve(it.outputLocation),
                                    )
                                }
                            AndroidPlatformInfo.AppModuleInfo(
                                applicationId = finalApplicationId,
                                sourceDir = modulePath.resolve("src/main"),
                                assetsDir = modulePath.resolve("src/main/assets"),
                                artifacts = artifacts,
                                targetName = targetName,
                                isDebuggable = debuggable,
                                sdk = sdk,
                            )
                        } else {
                            // Test plugins use applicationId as the package name, falling back to
                            // the namespace plus ".test".
                            if (plugin.type == "test") {
                                AndroidPlatformInfo.TestModuleInfo(
                                    targetName = targetName,
                                    classDirs = classDirs,
                                    packageName = androidConfig?.applicationId ?: "$namespace.test",
                                    sdk = sdk,
                                    modulePath = modulePath,
                                    sourceSetName = moduleName,
                                    sources = sources,
                                )
                            } else {
                                val artifacts =
                                    target.outputs.map {
                                        AndroidPlatformInfo.TargetOutputInfo(
                                            type = it.packagingName,
                                            filterIdentifier = it.outputName,
                                            location = modulePath.resolve(it.outputLocation),
                                        )
                                    }
                                AndroidPlatformInfo.LibraryModuleInfo(
                                    packageName = namespace,
                                    classDirs = classDirs,
                                    sdk = sdk,
                                    modulePath = modulePath,
                                    artifacts = artifacts,
                                    sourceSetName = moduleName,
                                    targetName = targetName,
                                    sources = sources,
                                )
                            }
                        }
                    }
                }
            }

            "jvm" -> {
                // Only four JVM source set names are accepted: main and testFixtures become
                // library entries, and test and integrationTest become test suites.
                when (moduleName) {
                    "main" -> {
                        JvmPlatformInfo.LibraryModuleInfo(moduleName, modulePath, targetName)
                    }

                    "test" -> {
                        JvmPlatformInfo.JvmTestSuiteInfo(
                            moduleName = moduleName,
                            modulePath = modulePath,
                            targetName = targetName,
                        )
                    }

                    "integrationTest" -> {
                        JvmPlatformInfo.JvmTestSuiteInfo(
                            moduleName = moduleName,
                            modulePath = modulePath,
                            targetName = targetName,
                        )
                    }

                    "testFixtures" -> {
                        JvmPlatformInfo.LibraryModuleInfo(moduleName, modulePath, targetName)
                    }

                    else -> {
                        problemReporter.report(
                            id = "UnknownSourceSetName",
                            severity = Severity.ERROR,
                            message = "Unknown source set $moduleName in plugin ${plugin.platform}:${plugin.type}",
                        )
                        null
                    }
                }
            }

            else -> {
                // Any other platform is treated as a JVM library named after the module rather
                // than after the source set.
                JvmPlatformInfo.LibraryModuleInfo(module.name, modulePath, targetName = targetName)
            }
        }
    }

    private fun extractKotlinInfo(): KotlinInfo? = null

    /**
     * Produces one TaskInfo per given target, in the same order; isTest is applied to all of them
     * alike.
     */
    private fun extractTaskInfo(
        targets: List<TargetModel>,
        signedPackagingProfiles: Set<String>,
        isTest: Boolean,
    ) = targets.map {
        val profileName = it.packagingProfile
        // A task is flagged as signed only when its target names a packaging profile that
        // findSignedPackagingProfiles returned for the module.
        TaskInfo(
            artifact = it.targetName,
            absoluteOutputFile = it.relativeOutputFile?.toFile(),
            isTestOnly = isTest,
            outputType = it.outputType,
            packagingProfile = profileName,
            isPackagingProfileSigned = profileName != null && profileName in signedPackagingProfiles,
        )
    }

    /**
     * Returns the names of Android packaging profiles with isSigned set; the set is empty for
     * modules without Android config or profiles.
     */
    private fun findSignedPackagingProfiles(module: ModuleModel): Set<String> =
        module.androidConfig?.packagingProfiles?.filterValues { it.isSigned }?.keys ?: emptySet()

    /**
     * Encodes with kotlinx Json in pretty-printed form and replaces the file's contents. With
     * encodeDefaults off, properties still equal to their declared defaults are omitted from the
     * output.
     */
    fun writeToYaml(
        dump: SyncInfo,
        outputFile: File,
    ) {
        val polyModule =
            SerializersModule {
                // Registers the PlatformInfo subtypes so the platform values inside SyncInfo can
                // be encoded polymorphically. The list covers every type createPlatformInfo
                // builds, plus JvmPlatformInfo.AppModuleInfo.
                polymorphic(PlatformInfo::class) {
                    subclass(AndroidPlatformInfo.AppModuleInfo::class)
                    subclass(AndroidPlatformInfo.LibraryModuleInfo::class)
                    subclass(AndroidPlatformInfo.TestModuleInfo::class)
                    subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo::class)
                    subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo::class)
                    subclass(JvmPlatformInfo.AppModuleInfo::class)
                    subclass(JvmPlatformInfo.LibraryModuleInfo::class)
                    subclass(JvmPlatformInfo.JvmTestSuiteInfo::class)
                }
            }
        val format =
            Json {
                serializersModule = polyModule
                prettyPrint = true
                encodeDefaults = false
            }
        val jsonString = format.encodeToString(SyncInfo.serializer(), dump)
        // writeText overwrites any existing file and uses UTF-8 by default.
        outputFile.writeText(jsonString)
    }
}
