/*
 * Finds plugin manifests as `META-INF/lightbuild/plugin.yaml` resources on `apiClassLoader` and as
 * `plugin.yaml`/`plugin.yml` files under each local resource directory, decodes them, keeps one
 * manifest per id, and caches the list on first use. `resolveModule` builds a `DefaultProject` for
 * the module, applies the platform plugins that match its platform and type and then each optional
 * feature plugin, and passes the collected `appliedPlugins` to `ModuleResolver.resolve`. Each
 * plugin is instantiated by name through `apiClassLoader` with a no-argument constructor. A
 * missing platform or feature match throws `IllegalStateException`, which `resolveModule` turns
 * into a reported error. A failure to instantiate a single plugin is only reported as a warning.
 */
package org.melrator.core.plugin

import com.android.tools.lightbuild.internal.api.AppliedFeaturePlugin
import com.android.tools.lightbuild.internal.api.AppliedPlatformPlugin
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.PluginManifest
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata
import org.melrator.cli.api.YamlParser
import org.melrator.core.model.DefaultProject
import org.yaml.snakeyaml.error.MarkedYAMLException
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.plugin.ModuleResolver
import java.io.File
import java.nio.file.Path
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger

class PluginManager(
    private val apiClassLoader: ClassLoader,
    private val localResourceDirs: List<File> = emptyList(),
    private var reporter: ProblemReporter
) {
    /**
     * Stays null when the primary constructor is used; `resolveModule` then falls back to the
     * module directory's parent.
     */
    private var workingDirectory: Path? = null

    constructor(
        workingDirectory: Path,
        lumeClassLoader: ClassLoader,
        extraPluginPaths: List<File>,
        reporter: ProblemReporter,
    ) : this(lumeClassLoader, extraPluginPaths, reporter) {
        this.workingDirectory = workingDirectory
    }

    /**
     * Applies the module's platform and feature plugins and lays out its targets; null, with the
     * problem reported, when the module cannot be resolved.
     */
    fun resolveModule(
        moduleDir: Path,
        moduleConfig: ModuleConfig,
        rawConfig: Map<String, Any>,
        versionCatalog: VersionCatalogConfig? = null,
    ): ResolvedModule? {
        // The project is named after the last element of the module path, so `/work/app` yields a
        // project named `app`.
        val target = DefaultProject(moduleDir.fileName.toString(), moduleDir.toFile())
        try {
            // Platform plugins are added before feature plugins, so they come first in
            // `appliedPlugins`. A null platform or type throws nothing here; it only logs, and the
            // module goes on with feature plugins alone.
            applyPluginsFor(moduleConfig.platform, moduleConfig.type, target)
            moduleConfig.optionalFeatures.forEach { applyFeaturePlugin(it, target) }
        } catch (e: IllegalStateException) {
            // Errors are located at the module's `lightbuild.yaml` without a line number, because
            // the exception carries none.
            reporter.report("PluginError", Severity.ERROR, e.message ?: "No plugin for module", e, ProblemLocation(moduleDir.resolve("lightbuild.yaml").toFile()))
            return null
        }
        return ModuleResolver.resolve(workingDirectory ?: moduleDir.parent, moduleDir, moduleConfig, rawConfig, versionCatalog, target.appliedPlugins, reporter)
    }

    /**
     * Only later reports use the new reporter. If the manifests were already loaded, their loading
     * problems went to the reporter that was set at that time.
     */
    fun updateReporter(newReporter: ProblemReporter) {
        this.reporter = newReporter
    }

    private val logger = Logger.getLogger(PluginManager::class.java.name)

    /**
     * The lambda reads `reporter` when it first runs, so manifest loading problems go to whichever
     * reporter is set at the first lookup.
     */
    private val allManifests by lazy {
        loadAllManifests(reporter)
    }

    fun getPluginsFor(platform: String?, type: String?): List<PluginMetadata> {
        if (platform == null || type == null)
            return emptyList()

        // Platform is matched by exact equality, and the type names are the keys of every map in
        // `types`. For example, a plugin whose types are `[{app: …}, {lib: …}]` matches type
        // `lib`. A plugin declaring no types matches every type, but `applyPluginsFor` then finds
        // no implementation for it and reports an error.
        return allManifests.mapNotNull { it.plugin }.filter { meta ->
            val pMatch = meta.capabilities.platform == platform
            val declaredTypes = meta.capabilities.types.flatMap { it.keys }
            val tMatch = declaredTypes.isEmpty() || declaredTypes.contains(type)
            pMatch && tMatch
        }
    }

    fun getFeaturePlugin(featureId: String): FeatureMetadata? {
        val allFeaturePluginsManifests = allManifests.mapNotNull { it.feature }
        val featurePlugins = allFeaturePluginsManifests.filter { it.id == featureId }
        // Both no match and more than one match report an error and return null. Only a single
        // match is returned.
        if (featurePlugins.isEmpty()) {
            reporter.report(
                "PluginError",
                Severity.ERROR,
                "Cannot find feature plugin with id : $featureId, these are the available feature plugins : ${
                    allFeaturePluginsManifests.joinToString { "\n" + it.id } + " "
                }"
            )
            return null
        } else if (featurePlugins.size > 1) {
            reporter.report(
                "PluginError",
                Severity.ERROR,
                "Multiple feature plugins found with the same id : $featureId. Please ensure feature IDs are unique."
            )
            return null
        }
        return featurePlugins.single()
    }

    fun applyPluginsFor(platform: String?, type: String?, target: DefaultProject) {
        if (platform == null || type == null) {
            val missing = mutableListOf<String>()
            if (platform == null) missing.add("platform")
            if (type == null) missing.add("type")
            logger.log(
                Level.SEVERE,
                "Module is missing required capability configuration(s): ${missing.joinToString(" and ")}. " +
                        "Skipping capability-based plugin application."
            )
            return
        }

        // Both arguments are known to be non-null at this point, so `getPluginsFor` cannot return
        // early with an empty list.
        val matchingPlugins = getPluginsFor(platform, type)

        logger.log(
            Level.FINE,
            "Found ${matchingPlugins.size} plugins matching platform=$platform, type=$type: ${matchingPlugins.map { it.id }}"
        )

        if (matchingPlugins.isEmpty()) {

            // The exception message lists every platform plugin with its platform and types so
            // that a mismatch in the configuration can be spotted.
            val allPlatformPluginsMetadata = allManifests.mapNotNull { it.plugin }
            val metaDump = allPlatformPluginsMetadata
                .map { "${it.id} (platform=${it.capabilities.platform}, types=${it.capabilities.types.flatMap { entry -> entry.keys }})" }
            throw IllegalStateException(
                "Cannot find a plugin matching platform=$platform, type=$type for the current module. " +
                        "Available plugins: $metaDump"
            )
        }

        // Each plugin is tried on its own, so one failing plugin does not stop the others from
        // being applied.
        for (pluginMetadata in matchingPlugins) {
            try {
                // If several maps declare the same type, the first map in the list supplies the
                // implementation.
                val pluginType =
                    pluginMetadata.capabilities.types.firstOrNull { it.containsKey(type) }?.get(type)
                if (pluginType == null) {
                    reporter.report(
                        "PluginError",
                        Severity.ERROR,
                        "cannot find implementation for plugin type $type"
                    )
                    continue
                }
                val typeSpecificImpl = pluginType.implementationClass

                logger.log(
                    Level.FINE,
                    "applying plugin : type=$type, pluginMetadata.id=${pluginMetadata.id}, implClassName=$typeSpecificImpl"
                )
                // The class must be visible to `apiClassLoader`, have a no-argument constructor
                // and implement `Plugin`. Otherwise loading, construction or the cast throws, and
                // the catch below reports a warning.
                val pluginClass = apiClassLoader.loadClass(typeSpecificImpl)
                val plugin = pluginClass.getDeclaredConstructor().newInstance() as Plugin
                target.appliedPlugins.add(
                    AppliedPlatformPlugin(
                        plugin,
                        pluginType,
                        pluginMetadata
                    )
                )
            } catch (e: Exception) {
                reporter.report(
                    "PluginError",
                    Severity.WARNING,
                    "Failed to apply plugin ${pluginMetadata.id}: ${e.message}",
                    e
                )
                // The stack trace is also printed to standard error, in addition to the report.
                e.printStackTrace()
            }
        }
    }

    fun applyFeaturePlugin(featureId: String, target: DefaultProject) {
        // Takes the first feature with this id. Unlike `getFeaturePlugin`, it throws when none is
        // found, and `resolveModule` catches that.
        val matchingFeature =
            allManifests.mapNotNull { it.feature }.firstOrNull { it.id == featureId } ?: throw IllegalStateException(
                "Cannot find a feature plugin matching id=" + featureId +
                        ". Available feature plugins: " + allManifests.mapNotNull { it.feature }.map { it.id }
            )

        // Feature manifests index `types` by name, and only the `default` entry is used. Without
        // it an error is reported and the method returns without throwing, so resolution continues
        // without this feature.
        val implConfig = matchingFeature.capabilities.types["default"] ?: run {
            reporter.report(
                "PluginError",
                Severity.ERROR,
                "Feature plugin $featureId does not declare a default type"
            )
            return
        }
        val typeSpecificImpl = implConfig.implementationClass
        logger.log(Level.FINE, "applying feature plugin : id=$featureId, implClassName=$typeSpecificImpl")

        try {
            val pluginClass = apiClassLoader.loadClass(typeSpecificImpl)
            val plugin = pluginClass.getDeclaredConstructor().newInstance() as Plugin
            target.appliedPlugins.add(
                AppliedFeaturePlugin(
                    plugin,
                    CapabilityType(typeSpecificImpl, emptyMap()),
                    matchingFeature
                )
            )
        } catch (e: Exception) {
            reporter.report(
                "PluginError",
                Severity.WARNING,
                "Failed to apply feature plugin $featureId: ${e.message}",
                e
            )
            e.printStackTrace()
        }
    }

    /**
     * Classpath manifests are read first and local directories second. Because the deduplication
     * keeps the last manifest loaded, a local manifest replaces a classpath one with the same id.
     * The replaced entry keeps the list position where that id was first seen, and all manifests
     * with neither a plugin id nor a feature id share one null key.
     */
    private fun loadAllManifests(reporter: ProblemReporter): List<PluginManifest> {
        val results = mutableListOf<PluginManifest>()
        try {
            // Returns every matching resource from every location the loader can see, not just the
            // first one.
            val resources = apiClassLoader.getResources("META-INF/lightbuild/plugin.yaml")
            val list = Collections.list(resources)
            for (url in list) {
                logger.log(
                    Level.FINE,
                    "Discovered plugin yaml at $url"
                )
                try {
                    // The bytes are decoded as UTF-8.
                    val text = url.readBytes().decodeToString()
                    parseAndAddManifest(text, url.toString(), results)
                } catch (e: Exception) {
                    // A bad manifest is reported and skipped, and the scan goes on with the next
                    // URL. The outer catch only handles a failure of the scan itself.
                    reporter.report(
                        "PluginError",
                        Severity.ERROR,
                        "Failed to parse plugin metadata from $url: ${e.message}",
                        e
                    )
                }
            }
        } catch (e: Exception) {
            reporter.report(
                "PluginError",
                Severity.ERROR,
                "Failed to scan for plugins: ${e.message}",
                e
            )
        }

        for (dir in localResourceDirs) {
            val metaDir = File(dir, "META-INF/lightbuild")
            // A missing or non-directory entry is skipped silently.
            if (metaDir.exists() && metaDir.isDirectory) {
                // Unlike the classpath scan, local directories also accept the `.yml` extension.
                // `listFiles` returns null on an I/O error, and then nothing is read.
                metaDir.listFiles { file ->
                    file.name == "plugin.yaml" || file.name == "plugin.yml"
                }?.forEach { file ->
                    logger.log(
                        Level.FINE,
                        "Discovered local plugin yaml at ${file.absolutePath}"
                    )
                    try {
                        val text = file.readText()
                        parseAndAddManifest(text, file.absolutePath, results)
                    } catch (e: MarkedYAMLException) {
                        reporter.report(
                            "PluginError",
                            Severity.ERROR,
                            "Failed to parse plugin metadata from ${file.absolutePath}: ${e.message}",
                            e,
                            ProblemLocation(
                                file,
                                e.problemMark.line + 1,
                                e.problemMark.column + 1
                            )
                        )
                    } catch (e: Exception) {
                        // Other failures, such as I/O errors, are reported against the file
                        // without a position.
                        reporter.report(
                            "PluginError",
                            Severity.ERROR,
                            "Failed to parse plugin metadata from ${file.absolutePath}: ${e.message}",
                            e,
                            ProblemLocation(file)
                        )
                    }
                }
            }
        }

        // Manifests sharing an id collapse to the last one loaded
        val uniqueResults = results.associateBy { it.plugin?.id ?: it.feature?.id }.values.toList()
        logger.log(
            Level.FINE,
            "Loaded ${uniqueResults.size} unique plugin manifests"
        )
        return uniqueResults
    }

    private fun parseAndAddManifest(
        text: String,
        urlOrPath: String,
        results: MutableList<PluginManifest>
    ) {
        // Any decoding exception reaches the caller's catch before `add`, so a manifest that fails
        // to decode never enters the results.
        val manifest = YamlParser.strictYaml.decodeFromString(PluginManifest.serializer(), text)
        results.add(manifest)
    }
}
