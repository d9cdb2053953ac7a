// Stand-in for the IntelliJ Platform's com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider: the JSON schema
// of the files it is available for.
package com.jetbrains.jsonSchema.extension

import com.intellij.openapi.vfs.VirtualFile

interface JsonSchemaFileProvider {
  fun isAvailable(file: VirtualFile): Boolean

  fun getName(): String

  fun getSchemaFile(): VirtualFile?

  fun getSchemaType(): SchemaType

  /** The JSON Schema draft the schema is written in. */
  fun getSchemaVersion(): com.jetbrains.jsonSchema.impl.JsonSchemaVersion = com.jetbrains.jsonSchema.impl.JsonSchemaVersion.SCHEMA_4
}
