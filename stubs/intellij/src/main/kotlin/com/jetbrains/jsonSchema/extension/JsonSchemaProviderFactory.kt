// Stand-in for the IntelliJ Platform's com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory (extension point
// JavaScript.JsonSchema.ProviderFactory): gives a project's schema providers.
package com.jetbrains.jsonSchema.extension

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Path

interface JsonSchemaProviderFactory {
  fun getProviders(project: Project): List<JsonSchemaFileProvider>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JsonSchemaProviderFactory> = ExtensionPointName.create("JavaScript.JsonSchema.ProviderFactory")

    /**
     * The class path resource [resourcePath] of [baseClass] as a file: a resource in a jar is copied under the IDE's
     * system folder. Null when there is no such resource.
     */
    @JvmStatic
    fun getResourceFile(baseClass: Class<*>, resourcePath: String): VirtualFile? {
      val url = baseClass.getResource(resourcePath) ?: return null
      val file = if (url.protocol == "file") File(url.toURI())
      else File(PathManager.getSystemPath(), "jsonSchemas/" + resourcePath.trimStart('/')).also { copy ->
        copy.parentFile.mkdirs()
        url.openStream().use { input -> copy.outputStream().use(input::copyTo) }
      }
      return LocalFileSystem.getInstance().findFileByNioFile(Path.of(file.path))
    }
  }
}
