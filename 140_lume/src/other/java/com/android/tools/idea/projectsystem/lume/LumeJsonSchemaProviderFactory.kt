/*
 * Supplies JSON schemas for Lightbuild YAML files, but only while the LIGHTBUILD_ENABLE flag is
 * on. Each provider matches one exact file name and loads its schema from a classpath resource.
 */
package com.android.tools.idea.projectsystem.lume

import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType

class LumeJsonSchemaProviderFactory : JsonSchemaProviderFactory {
  override fun getProviders(project: Project): List<JsonSchemaFileProvider> {
    // The flag is read on every call, so turning it off yields no providers.
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) {
      return emptyList()
    }
    return listOf(LumeProjectSchemaProvider, LumeModuleSchemaProvider)
  }

  object LumeProjectSchemaProvider : JsonSchemaFileProvider {
    override fun isAvailable(file: VirtualFile): Boolean {
      // The name must match exactly, so "lightbuild.yaml" goes to the module provider and not to
      // this one.
      return file.name == "project.lightbuild.yaml"
    }

    override fun getName(): String = "Lightbuild Project JSON Schema"

    override fun getSchemaFile(): VirtualFile? {
      // If the resource is not on the classpath, this returns null and no schema is applied.
      val resource = javaClass.classLoader.getResource("project.lightbuild.yaml.schema.json")
      return if (resource != null) VfsUtil.findFileByURL(resource) else null
    }

    /**
     * An embedded schema is one shipped as a resource, not a user-configured mapping.
     */
    override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema
  }

  object LumeModuleSchemaProvider : JsonSchemaFileProvider {
    override fun isAvailable(file: VirtualFile): Boolean {
      // Only a file named exactly "lightbuild.yaml" matches.
      return file.name == "lightbuild.yaml"
    }

    override fun getName(): String = "Lightbuild Module JSON Schema"

    override fun getSchemaFile(): VirtualFile? {
      val resource = javaClass.classLoader.getResource("lightbuild.yaml.schema.json")
      return if (resource != null) VfsUtil.findFileByURL(resource) else null
    }

    override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema
  }
}
