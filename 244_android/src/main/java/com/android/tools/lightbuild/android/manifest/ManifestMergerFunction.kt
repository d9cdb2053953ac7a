/*
 * Produces a module's merged Android manifest. compute loads the application's configuration, then
 * its direct dependencies' configurations, then the file state of each module's source manifest.
 * After any batch with missing values it returns null, so Skyframe runs it again. Existing
 * manifests are joined with newlines and written to the build output only when that content
 * differs. The output's file state is then requested before a value naming the file is returned.
 */
package com.android.tools.lightbuild.android.manifest

import com.android.tools.lightbuild.internal.api.skyframe.ConfiguredModuleKey
import com.android.tools.lightbuild.internal.api.skyframe.ConfiguredModuleValue
import com.android.tools.lightbuild.internal.api.skyframe.FileStateKey
import com.android.tools.lightbuild.internal.api.skyframe.FileStateValue
import com.android.tools.lightbuild.internal.api.skyframe.LightbuildEvaluationException
import com.android.tools.lightbuild.internal.api.skyframe.LightbuildSkyFunctionException
import com.android.tools.lightbuild.internal.api.skyframe.SkyframeTraceEvent
import com.google.devtools.build.lib.events.Event
import com.google.devtools.build.skyframe.SkyFunction
import com.google.devtools.build.skyframe.SkyKey
import com.google.devtools.build.skyframe.SkyValue
import java.io.File
import kotlin.time.TimeSource

class ManifestMergerFunction : SkyFunction {

    private companion object {
        /**
         * The source path is resolved in every module's directory, the output path only in the
         * application module's.
         */
        const val SOURCE_MANIFEST_PATH = "src/main/AndroidManifest.xml"
        const val MERGED_MANIFEST_PATH = "build/intermediates/manifest/manifest.xml"
    }

    override fun compute(key: SkyKey, env: SkyFunction.Environment): SkyValue? {
        val mergerKey = key as ManifestMergerKey
        // This is posted on every run, including reruns after missing values, so one request can
        // post several Requested events.
        env.listener.post(SkyframeTraceEvent.Requested(mergerKey))
        val configuredApp =
                env.getValue(ConfiguredModuleKey(mergerKey.modulePath)) as? ConfiguredModuleValue
        // Returning null makes Skyframe rerun compute from the top once the configuration is
        // ready.
        if (env.valuesMissing()) {
            return null
        }

        // The safe cast yields null when the value has another type, and that is treated as an
        // evaluation failure.
        if (configuredApp == null) {
            throw LightbuildSkyFunctionException(
                    LightbuildEvaluationException(
                            "Application module configuration not available: ${mergerKey.modulePath}"
                    )
            )
        }

        // For example, platform "android" with type "library" is rejected here, and the message
        // names both fields.
        if (configuredApp.platform != "android" || configuredApp.type != "application") {
            throw LightbuildSkyFunctionException(
                    LightbuildEvaluationException(
                            "Manifest merger is only supported for Android application modules, " +
                                    "but ${mergerKey.modulePath} is " +
                                    "[${configuredApp.platform} / ${configuredApp.type}]"
                    )
            )
        }

        // Get all direct dependencies to include their manifests
        val dependencyKeys =
                configuredApp.directModuleDependencies.map { ConfiguredModuleKey(it) }
        val dependencyConfigs = env.getValuesAndExceptions(dependencyKeys)
        if (env.valuesMissing()) {
            return null
        }

        // Dependencies whose entry is absent or of another type are dropped rather than failing
        // the merge.
        val dependencies =
                dependencyKeys.mapNotNull { dependencyConfigs.get(it) as? ConfiguredModuleValue }

        // The application comes first, so its manifest leads the merged text, followed by the
        // dependencies in declared order.
        val allModules = listOf(configuredApp) + dependencies

        // Identify source manifest files in each module (src/main/AndroidManifest.xml)
        val manifestFiles =
                allModules.map { File(it.moduleDir, SOURCE_MANIFEST_PATH) }

        val outputManifestFile = File(configuredApp.moduleDir, MERGED_MANIFEST_PATH)
        // Depending on each manifest's file state lets Skyframe recompute this value when those
        // states change.
        val fileStateKeys = manifestFiles.map { FileStateKey(it.absolutePath) }
        val fileStates = env.getValuesAndExceptions(fileStateKeys)
        if (env.valuesMissing()) {
            return null
        }

        // Resolve manifest files and their contents
        val foundManifestFiles = ArrayList<File>()
        val manifestContents = ArrayList<String>()

        // The timer starts only after all dependencies resolve, so the reported duration covers
        // reading, joining and any write.
        val start = TimeSource.Monotonic.markNow()

        for (manifest in manifestFiles) {
            val state = fileStates.get(FileStateKey(manifest.absolutePath)) as? FileStateValue
            // The recorded state and a fresh disk check must both agree; a module without a
            // manifest is skipped, not an error.
            if (state != null && state.exists && manifest.isFile) {
                foundManifestFiles.add(manifest)
                manifestContents.add(manifest.readText())
            }
        }

        // The merge fails only when neither the application nor any dependency has a manifest.
        if (foundManifestFiles.isEmpty()) {
             throw LightbuildSkyFunctionException(
                    LightbuildEvaluationException(
                            "No AndroidManifest.xml found for module ${mergerKey.modulePath} or any of its dependencies"
                    )
            )
        }

        // Simple Merge Strategy: Concatenate all manifests with newline separator
        val mergedContent = manifestContents.joinToString(separator = "\n")

        // Check if we need to write
        if (!isUpToDate(outputManifestFile, mergedContent)) {
             val inputsStr = foundManifestFiles.joinToString(", ") { it.absolutePath }
             env.listener.post(
                SkyframeTraceEvent.Executing(
                    mergerKey,
                    "Merging manifests for ${mergerKey.modulePath}. Inputs: [$inputsStr], Output: ${outputManifestFile.absolutePath}"
                )
            )
            env.listener.handle(Event.info("Manifest merger inputs: [$inputsStr], output: ${outputManifestFile.absolutePath}"))
            // Skipping an identical write leaves the output file untouched, including its
            // modification time.
            writeMergedManifest(outputManifestFile, mergedContent)
        }
        val duration = start.elapsedNow()

        // Track output file with a FileStateValue dependency
        env.getValue(FileStateKey(outputManifestFile.absolutePath))
        // The output's state is requested after the write. If it is still missing, the rerun reads
        // the inputs again, finds the output up to date and skips the write.
        if (env.valuesMissing()) {
            return null
        }

        val result = ManifestMergerValue(mergerKey.modulePath, outputManifestFile)
        env.listener.post(
            SkyframeTraceEvent.Computed(
                mergerKey,
                duration.inWholeMilliseconds,
                "Merged ${foundManifestFiles.size} manifests into ${outputManifestFile.name}"
            )
        )
        return result
    }

    /**
     * Any read failure, caught as Throwable so Errors are included, counts as out of date and
     * leads to a rewrite.
     */
    private fun isUpToDate(outputFile: File, content: String): Boolean {
        if (!outputFile.isFile) return false
        return try {
            outputFile.readText() == content
        } catch (e: Throwable) {
            false
        }
    }

    private fun writeMergedManifest(outputFile: File, content: String) {
        try {
            // The mkdirs result is ignored, so a failure to create directories surfaces through
            // writeText instead.
            outputFile.parentFile?.mkdirs()
            outputFile.writeText(content)
        } catch (e: Exception) {
            // The failure becomes an evaluation error carrying the output path and the original
            // exception as its cause.
            throw LightbuildSkyFunctionException(
                LightbuildEvaluationException(
                    "Failed to write merged manifest to ${outputFile.absolutePath}: ${e.message}",
                    e
                )
            )
        }
    }
}
