/*
 * Gives the IDE's JSON schema service three schema providers for Lightbuild YAML files, and only
 * while the Lightbuild flag is on. Each provider matches files by exact file name. The project and
 * module providers choose a schema resource path from the project's Lightbuild version, and they
 * return no schema while that version is unknown. The version catalog provider always uses one
 * fixed resource. SyncListener keeps the last version it saw and resets the schema service after a
 * sync that changes it, so schemas chosen for the old version are dropped.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.lightbuild.internal.api.LightbuildVersion
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.ide.JsonSchemaService

/**
 * Provides JSON schemas which enable code completion and validation for Lightbuild related YAML files like "lightbuild.yaml".
 *
 * Incompatibilities between different versions of Lightbuild schema may need to be handled here.
 */
class LightbuildJsonSchemaProviderFactory : JsonSchemaProviderFactory {

    /**
     * With the flag off, an empty list is returned, so no Lightbuild schema applies to any file.
     */
    override fun getProviders(project: Project): List<JsonSchemaFileProvider> {
        val lightbuildSupported = StudioFlags.LIGHTBUILD_ENABLE.get()
        if (!lightbuildSupported) return emptyList()

        return listOf(
            LightbuildProjectSchemaProvider(project),
            LightbuildModuleSchemaProvider(project),
            LightbuildVersionCatalogSchemaProvider(project)
        )
    }

    /** Resets the cached JSON schemas when a sync changes the project's Lightbuild version. */
    class SyncListener(val project: Project) : ProjectSystemSyncManager.SyncResultListener {
        /**
         * Starts as null, so the first sync that yields a non-null version triggers a reset, while
         * a sync that still yields null does not.
         */
        var version: LightbuildVersion? = null

        override fun syncEnded(result: ProjectSystemSyncManager.SyncResult) {
            val newVersion = getLightbuildVersion(project)
            // A reset happens only when the version differs from the cached one; a sync that
            // leaves the version unchanged keeps the current schemas.
            if (newVersion != version) {
                version = newVersion
                JsonSchemaService.Impl.get(project).reset()
            }
        }
    }

    class LightbuildProjectSchemaProvider(val project: Project) : JsonSchemaFileProvider {

        /**
         * This is an exact name equality, so a module's "lightbuild.yaml" never matches here and
         * "project.lightbuild.yaml" never matches the module provider.
         */
        override fun isAvailable(file: VirtualFile) = file.name == "project.lightbuild.yaml"

        @NlsSafe override fun getName(): String = "Lightbuild Project JSON Schema"

        override fun getSchemaFile(): VirtualFile? {
            val resourceClazz = this::class.java
            // When the version is null, the elvis below makes getSchemaFile return null.
            val found = getLightbuildVersion(project)?.let { version ->
                when (version) {
                    LightbuildVersion.CURRENT -> "/$PROJECT_SCHEMA_FILE_NAME"
                    else -> {
                        // Use the schema of a compatible published version if one is found
                        val newerPublishedVersion = findVersion(resourceClazz, version)
                        when (newerPublishedVersion) {
                            // For example, a non-CURRENT version with no result from findVersion
                            // falls back to "/project.lightbuild.yaml.schema.json", while a result
                            // v gives "/v/project.lightbuild.yaml.schema.json".
                            null -> "/$PROJECT_SCHEMA_FILE_NAME"
                            else -> "/$newerPublishedVersion/$PROJECT_SCHEMA_FILE_NAME"
                        }
                    }
                }
            } ?: return null

            // The leading "/" makes the path absolute against this class's resources rather than
            // relative to its package.
            return JsonSchemaProviderFactory.getResourceFile(resourceClazz, found)
        }

        override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema

        companion object {
            /**
             * Built from the outer constant, so it expands to
             * "project.lightbuild.yaml.schema.json".
             */
            private const val PROJECT_SCHEMA_FILE_NAME = "project.$MODULE_SCHEMA_FILE_NAME"
        }
    }

    class LightbuildModuleSchemaProvider(val project: Project) : JsonSchemaFileProvider {

        override fun isAvailable(file: VirtualFile) = file.name == "lightbuild.yaml"

        @NlsSafe override fun getName(): String = "Lightbuild Module JSON Schema"

        override fun getSchemaFile(): VirtualFile? {
            val resourceClazz = this::class.java
            // Uses the same version-based choice as the project provider, applied to the module
            // schema file name.
            val found = getLightbuildVersion(project)?.let { version ->
                when (version) {
                    LightbuildVersion.CURRENT -> "/$MODULE_SCHEMA_FILE_NAME"
                    else -> {
                        // Use the schema of a compatible published version if one is found
                        val newerPublishedVersion = findVersion(resourceClazz, version)
                        when (newerPublishedVersion) {
                            null -> "/$MODULE_SCHEMA_FILE_NAME"
                            else -> "/$newerPublishedVersion/$MODULE_SCHEMA_FILE_NAME"
                        }
                    }
                }
            } ?: return null

            return JsonSchemaProviderFactory.getResourceFile(resourceClazz, found)
        }

        override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema
    }

    class LightbuildVersionCatalogSchemaProvider(val project: Project) : JsonSchemaFileProvider {

        override fun isAvailable(file: VirtualFile) = file.name == "libs.catalog.yaml"

        @NlsSafe override fun getName(): String = "Lightbuild Version Catalog JSON Schema"

        override fun getSchemaFile(): VirtualFile? {
            val resourceClazz = this::class.java
            // The path does not depend on the Lightbuild version, so the project is never
            // consulted here.
            val found = "/$VERSION_CATALOG_SCHEMA_FILE_NAME"

            return JsonSchemaProviderFactory.getResourceFile(resourceClazz, found)
        }

        override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema

        companion object {
            private const val VERSION_CATALOG_SCHEMA_FILE_NAME = "libs.catalog.yaml.schema.json"
        }
    }

    companion object {
        /**
         * Also used to derive the project schema name, so renaming it changes both resources.
         */
        private const val MODULE_SCHEMA_FILE_NAME = "lightbuild.yaml.schema.json"
    }
}
