/*
 * Attaches the bundled clangd JSON schema to files named .clangd. For every project the factory
 * returns the same stateless provider. That provider accepts only non-directory files with that
 * exact name and loads a Draft 7 schema from the plugin's resources. DumbAware lets the platform
 * use it while indexing runs.
 */
package com.android.altlang.cpp.schema

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion

class ClangdJsonSchemaProviderFactory : JsonSchemaProviderFactory, DumbAware {

    companion object {
        const val CLANGD_FILE_NAME = ".clangd"
        const val SCHEMA_NAME = "clangd"
        const val SCHEMA_RESOURCE_PATH = "/schemas/clangd.schema.json"
    }

    override fun getProviders(project: Project): List<JsonSchemaFileProvider> = listOf(ClangdSchemaProvider)

    private object ClangdSchemaProvider : JsonSchemaFileProvider {
        override fun getName(): String = SCHEMA_NAME

        // The name match is exact and case-sensitive, so a file with any other spelling or suffix
        // gets no schema.
        override fun isAvailable(file: VirtualFile): Boolean =
            !file.isDirectory && file.name == CLANGD_FILE_NAME

        override fun getSchemaFile(): VirtualFile? =
            JsonSchemaProviderFactory.getResourceFile(ClangdJsonSchemaProviderFactory::class.java, SCHEMA_RESOURCE_PATH)

        override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema

        override fun getSchemaVersion(): JsonSchemaVersion = JsonSchemaVersion.SCHEMA_7
    }
}
