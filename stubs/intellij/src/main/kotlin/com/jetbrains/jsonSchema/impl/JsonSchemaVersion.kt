// Stand-in for the IntelliJ Platform's com.jetbrains.jsonSchema.impl.JsonSchemaVersion: the JSON Schema drafts.
package com.jetbrains.jsonSchema.impl

enum class JsonSchemaVersion { SCHEMA_4, SCHEMA_6, SCHEMA_7 }
