// Stand-in for the IntelliJ Platform's com.jetbrains.jsonSchema.extension.SchemaType: where a JSON schema comes from.
package com.jetbrains.jsonSchema.extension

enum class SchemaType { schema, userSchema, remoteSchema, embeddedSchema }
